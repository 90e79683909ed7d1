<h1>Hosts that answered</h1>
<% hosts.each { %><div>${h(it)} <a href="/discover/discoverMachine?ip=${h(it)}">Add machine</a></div><% } %>
