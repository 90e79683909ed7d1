<h1>Machines</h1>
${g.machineList(template: '/templates/machineList', data: machineTree)}
<div id="operations"></div>
<h2>Last operations</h2>
<% operationLogList.each { %><div><img src="${statusImages[it.status]}" title="${statusDescription[it.status]}"> <a href="/operationLog/show/${it.id}">${h(it.operation)} on ${h(it.machine)}</a></div><% } %>
