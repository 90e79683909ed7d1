<% (host.Gorm.fields(domain).findAll { it.name != 'passwd' } + domain.declaredFields.findAll { it.name == 'pass' }).each { f -> def value = item[f.name] %>
<div>${f.name}<% if (f.name == 'moduleFunction') { %><span id="moduleFunction"><% } %>
<% if (f.type in [boolean, Boolean]) { %><input type="hidden" name="_${f.name}"><input type="checkbox" name="${f.name}" ${value ? 'checked' : ''}>
<% } else if (host.Gorm.isDomain(f.type)) { %><select name="${f.name}.id"<% if (f.name == 'module' && controllerName == 'operation') { %> onchange="load('/operation/selectModuleFunctions?selectedModule=' + this.value, 'moduleFunction')"<% } %>><option value="null"></option>
<% f.type.list().each { %><option value="${it.id}" ${it.is(value) ? 'selected' : ''}>${h(it)}</option><% } %></select>
<% } else if (f.name == 'moduleFunction' && moduleFunctionList) { %><select name="moduleFunction"><% moduleFunctionList.each { %><option ${it == value ? 'selected' : ''}>${h(it)}</option><% } %></select>
<% } else { %><input ${f.name == 'pass' ? 'type="password" ' : ''}name="${f.name}" value="${f.name == 'pass' ? '' : h(value instanceof Date ? '' : value)}"><% } %>
<% if (f.name == 'moduleFunction') { %></span><% } %></div><% } %>
