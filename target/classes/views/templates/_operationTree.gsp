<h2>${h(selectedTag ?: machineListPreview.join(', '))}</h2>
<% if (virtController) { %><a href="#" onclick="load('/virtualMachine/showManager/${machineId}', 'operations'); return false">Virtual machines</a><% } %>
<% data.each { tag, operations -> %><h3>${h(tag)}</h3><ul>
<% operations.each { %><li><a href="#" onclick="load('/machine/runCommand/${it.id}?machineId=${machineId ?: ''}&tagId=${tagId ?: ''}', 'result'); return false">${h(it)}</a></li><% } %></ul><% } %>
<div id="result"></div>
