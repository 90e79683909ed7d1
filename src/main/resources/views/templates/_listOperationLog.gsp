<table border="1"><tr><th></th><th>Operation</th><th>Machine</th><th>Date</th><th>Result</th><th>Error</th></tr>
<% operationLogList.each { %><tr><td><img src="${statusImages[it.status]}" title="${statusDescription[it.status]}"></td><td><a href="/operationLog/show/${it.id}">${h(it.operation)}</a></td>
<td>${h(it.machine)}</td><td>${h(it.creationDate)}</td><td><pre>${h(it.result)}</pre></td><td><pre>${h(it.error)}</pre></td></tr><% } %></table>
