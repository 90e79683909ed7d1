<h1>Scripts</h1>
<% scriptsList.each { tag, scripts -> %><h3>${h(tag)}</h3><ul>
<% scripts.each { %><li>${h(it)} (${h(it.description)}) <a href="#" onclick="load('/scripts/runScript/${it.id}', 'result'); return false">Run</a></li><% } %></ul><% } %>
<div id="result"></div>
