<% userParametersList?.each { up -> %><div>
<input name="userParamsName_${up.id}" value="${h(up.name)}"> <input name="userParamsDescription_${up.id}" value="${h(up.description)}">
<select name="userParamsValueType_${up.id}"><% UserParameter.typeRef.keySet().each { %><option ${it == up.valueType ? 'selected' : ''}>${it}</option><% } %></select>
<a href="#" onclick="load('/operation/removeParam/${up.id}?operationId=${operationId}', 'userParams'); return false">Remove</a></div><% } %>
