<h1>Security</h1>
<ul>
<li><a href="/machine/listuse">My machines</a></li>
<li><a href="/scripts/listTree">My scripts</a></li>
<li><a href="/operationLog/list">Operations log</a></li>
<li><a href="/scriptsLog/list">Scripts log</a></li>
<li><a href="/discover">Discover machines</a></li>
<li><a href="/machine/reloadCerts">Reload certificates</a></li>
<li><a href="/scripts/fetchScript">Fetch scripts</a></li>
<% (controllers - ['api', 'discover', 'logout', 'virtualMachine'] + ['tag', 'person', 'requestmap']).each { %><li><a href="/${it}/list">${it}</a></li><% } %>
</ul>
