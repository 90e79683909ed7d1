<% def v = getBinding().variables
   def name = domain.simpleName[0].toLowerCase() + domain.simpleName.substring(1)
   def props = host.Gorm.fields(domain)*.name - ['passwd', 'pass'] %>
<h1>${domain.simpleName} List</h1>
<a href="${link(action: 'create')}">New ${domain.simpleName}</a>
<table border="1"><tr><th>id</th><% props.each { %><th>${it}</th><% } %></tr>
<% (v[name + 'List'] ?: v.list ?: []).each { item -> %>
<tr><td><a href="${link(action: 'show', id: item.id)}">${item.id}</a></td><% props.each { %><td>${h(item[it])}</td><% } %></tr>
<% } %></table>
