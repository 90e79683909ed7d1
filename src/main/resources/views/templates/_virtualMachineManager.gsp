<h2>Virtual machines of ${h(hostMachine)}</h2>
<div>Updated ${secondsAgo} seconds ago <a href="#" onclick="load('/virtualMachine/updateData/${machineId}', 'operations'); return false">Update</a></div>
${g.hostMachineChart(percs: memorySituation, machines: machineSituation, width: 400, height: 150)}
<table border="1"><tr><th>Name</th><th>Status</th><th>Memory</th><th>CPUs</th><th></th><th></th></tr>
<% virtMachines.each { vm -> %><tr><td>${h(vm.machineName)}</td><td>${h(vm.status)}</td><td>${g.formatByte(val: vm.totalMemory * 1024, type: 'M')}</td><td>${vm.nrVirtProc}</td>
<td>${g.memoryChart(perc: vm.memoryPercentage, virtMachineName: vm.machineName, width: 200, height: 80)}</td>
<td><% ['start', 'stop', 'pause', 'play', 'destroy'].each { %><a href="#" onclick="load('/virtualMachine/${it}VirtMachine/${machineId}?virtName=${URLEncoder.encode(vm.machineName, 'UTF-8')}', 'operations'); return false">${it}</a> <% } %></td></tr><% } %>
</table>
