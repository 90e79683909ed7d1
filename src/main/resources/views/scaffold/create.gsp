<% def v = getBinding().variables
   def item = v[domain.simpleName[0].toLowerCase() + domain.simpleName.substring(1)] ?: v.item %>
<h1>Create ${domain.simpleName}</h1>
<% item.errors.each { %><div class="errors">${h(it)}</div><% } %>
<form method="post" action="${link(action: 'save')}"><input type="hidden" name="calledFrom" value="create">
${template('/scaffold/form', [domain: domain, item: item, moduleFunctionList: null])}
<input type="submit" value="Create"></form>
