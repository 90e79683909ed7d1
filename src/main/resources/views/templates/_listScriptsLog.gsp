<table border="1"><tr><th></th><th>Script</th><th>Date</th><th>Result</th><th>Error</th></tr>
<% scriptsLogList.each { %><tr><td><img src="${statusImages[it.status]}" title="${statusDescription[it.status]}"></td><td><a href="/scriptsLog/show/${it.id}">${h(it.script)}</a></td>
<td>${h(it.creationDate)}</td><td><pre>${h(it.result)}</pre></td><td><pre>${h(it.error)}</pre></td></tr><% } %></table>
