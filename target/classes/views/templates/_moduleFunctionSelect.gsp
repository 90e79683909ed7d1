<select name="moduleFunction"><% moduleFunctionList.each { %><option>${h(it)}</option><% } %></select>
