<% def v = getBinding().variables
   def item = v[domain.simpleName[0].toLowerCase() + domain.simpleName.substring(1)] ?: v.item
   def assign = [machine: { -> [['tagsList', item.tags, v.tagsList], ['machinesList', item.hostMachines, v.machineList]] },
                 cluster: { -> [['nodesList', item.nodes, v.nodesList]] }, operation: { -> [['tagsList', item.tags, v.tagsList]] },
                 authority: { -> [['opTagsList', v.assignedOperationTags, v.assignableOperationTags], ['scriptTagsList', v.assignedScriptTags, v.assignableScriptTags],
                             ['mTagsList', v.assignedMachineTags, v.assignableMachineTags], ['peopleList', item.people, v.peopleList]] }] %>
<h1>Edit ${domain.simpleName}</h1>
<% item.errors.each { %><div class="errors">${h(it)}</div><% } %>
<form method="post" action="${link(action: 'update', id: item.id)}" onsubmit="assign(this)">
${template('/scaffold/form', [domain: domain, item: item, moduleFunctionList: v.moduleFunctionList])}
<% (assign[controllerName]?.call() ?: []).each { param, assigned, assignable -> %>
<fieldset data-assign="${param}"><legend>${param}</legend><input type="hidden" name="${param}">
<% assigned?.each { %><label><input type="checkbox" class="assigned" value="${it.id}" checked>${h(it)}</label><% } %>
<% assignable?.each { %><label><input type="checkbox" class="assignable" value="${it.id}">${h(it)}</label><% } %>
</fieldset><% } %>
<% if (controllerName == 'scripts') { %><select name="tags" multiple><% ((item.tags ?: []) + (v.tagsList ?: [])).each { %><option value="${it.id}" ${it in item.tags ? 'selected' : ''}>${h(it)}</option><% } %></select><% } %>
<% if (controllerName == 'operation') { %><div id="userParams">${template('/templates/userParamsEdit', [userParametersList: item.userParameters, operationId: item.id])}</div>
<a href="#" onclick="load('/operation/addParam/${item.id}', 'userParams'); return false">Add parameter</a><% } %>
<input type="submit" value="Update"></form>
