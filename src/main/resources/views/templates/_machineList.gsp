<% data.each { tag, machines -> %><h3><a href="#" onclick="load('/machine/loadUserMachineOperations?tagId=${tag.id}', 'operations'); return false">${h(tag)}</a></h3><ul>
<% machines.each { %><li><a href="#" onclick="load('/machine/loadUserMachineOperations/${it.id}', 'operations'); return false">${h(it)}</a></li><% } %></ul><% } %>
