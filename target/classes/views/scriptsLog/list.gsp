<h1>${controllerName == 'scriptsLog' ? 'Scripts' : 'Operations'} log</h1>
<form action="/${controllerName}/list" onsubmit="return send(this, 'logs')">
<% ['running', 'failed', 'scheduled', 'finished', 'waiting'].each { %><label><input type="checkbox" name="filter_on_${it}">${it}</label><% } %>
<input type="submit" value="Filter"></form>
<div id="logs">${template(controllerName == 'scriptsLog' ? '/templates/listScriptsLog' : '/templates/listOperationLog', getBinding().variables)}</div>
