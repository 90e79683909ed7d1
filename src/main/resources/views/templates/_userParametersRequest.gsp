<% if (flash.message) { %><div class="message">${h(flash.message)}</div><% } %>
<form action="/machine/runCommand/${operationId}" onsubmit="return send(this, 'result')">
<input type="hidden" name="paramPosted" value="true"><input type="hidden" name="machineId" value="${machineId ?: ''}"><input type="hidden" name="tagId" value="${tagId ?: ''}">
<% userParameters.each { %><div>${h(it.name)} <input name="param_${it.name}"> ${h(it.description)}</div><% } %>
<input type="submit" value="Run"></form>
