<% def v = getBinding().variables
   def item = v[domain.simpleName[0].toLowerCase() + domain.simpleName.substring(1)] ?: v.item %>
<h1>Show ${domain.simpleName}</h1>
<table border="1"><tr><td>id</td><td>${item.id}</td></tr>
<% (host.Gorm.fields(domain)*.name - ['passwd', 'pass'] + host.Gorm.hasMany(domain).keySet()).each { %><tr><td>${it}</td><td>${h(item[it])}</td></tr><% } %>
</table>
<a href="${link(action: 'edit', id: item.id)}">Edit</a>
<% if (item instanceof Scripts) { %><a href="/scripts/runScript/${item.id}">Run</a><% } %>
<% if (item instanceof Machine && item.type == Machine.HOST) { %><a href="/virtualMachine/showManager/${item.id}">Virtual machines</a><% } %>
<form method="post" action="${link(action: 'delete', id: item.id)}"><input type="submit" value="Delete"></form>
