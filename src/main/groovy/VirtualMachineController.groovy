/**
 * Web controller actions for the virtual machines on one host machine, whose id arrives as
 * params.id. Start and stop run named Operations through funcService with a map-literal argument
 * string, while pause, unpause and destroy call funcService.executeDefinedCommand on the "virt"
 * module. When the result has no 'err' value, each action asks virtualMachineService to record a
 * fresh log for the host. Every action then calls showManager, which reads the host's VmLog rows
 * and renders the manager template. updateData refreshes logs for one host, or for all HOST
 * machines, before rendering.
 */
class VirtualMachineController {

def virtualMachineService
def funcService

def showManager = {

	def virtMachines = new ArrayList()
	
	def hostMachine = Machine.get(params?.id)
	def virtualMachineLog = VmLog.findAllByHostMachine(hostMachine)
						  
	def memorySituation = ""
	def machineSituation = ""
						  
	def total = 0.0d
	def updateDate = null
	
	// Builds comma/pipe separated memory and name lists; the first log's date marks the last update
	virtualMachineLog?.each {
	     // Only the first log returned sets the update time, and secondsAgo is measured from it.
	     if(!updateDate){
		 	updateDate = it.date 
		 }
		 // The separator goes in before each value after the first, so neither list starts with
		 // one; with no logs, the Host entry stands alone as 100.
		 if(memorySituation && !memorySituation.equals("")){
			memorySituation += ","
			machineSituation += "|"
		 }
		 // Shares are truncated to int per entry but summed unrounded, so logs of 30.4 and 20.0
		 // give "30,20" here and a Host share of 100 - 50 = 50.
		 total += it?.memoryPercentage
		 memorySituation += (int)it?.memoryPercentage
		 machineSituation += it.machineName
		 
		 virtMachines.add(it)
	}
	
	def seconds = 0L
	if(updateDate){
		def now = new Date()
		seconds = ((now.time - updateDate.time)/1000L )
	}
	   
	// The host gets the memory left over by the virtual machines
	memorySituation += (memorySituation ? "," : "") + (100 -(int)total)
	machineSituation += (machineSituation ? "|" : "") + "Host"
	   
	render( template: "/templates/virtualMachineManager", model:[hostMachine:hostMachine,machineId:params?.id, virtMachines:virtMachines, memorySituation:memorySituation, machineSituation:machineSituation, secondsAgo: seconds ] )
}

def startVirtMachine = {
	
	def startOperation = Operation.findByName("Start Virtual Machine")
	def hostMachine = Machine.get(params?.id)
	
	def funcReturned  = funcService.executeCommands( startOperation, hostMachine, "[machineName: '"+quoteMapValue(params?.virtName) +"']", null)
	
	if(funcReturned && (funcReturned['err'] == null || funcReturned['err'] == "")){
		 virtualMachineService.addVirtualMachineLog(hostMachine)
	}else{
		println "FUNC ERROR: "+funcReturned['err']
	}
	
	showManager(params)
}

def stopVirtMachine = {
	
	def stopOperation = Operation.findByName("Stop Virtual Machine")
	def hostMachine = Machine.get(params?.id)
	
	def funcReturned  = funcService.executeCommands( stopOperation, hostMachine, "[machineName: '"+quoteMapValue(params?.virtName) +"']", null)
	
	if(funcReturned && (funcReturned['err'] == null || funcReturned['err'] == "")){
		 virtualMachineService.addVirtualMachineLog(hostMachine)
	}else{
		println "FUNC ERROR: "+funcReturned['err']
	}
	
	showManager(params)
}

def pauseVirtMachine = {
	def hostMachine = Machine.get(params?.id)
	def funcReturned  = funcService.executeDefinedCommand("${params?.virtName}",hostMachine,"virt","pause")
	
	if(funcReturned && (funcReturned['err'] == null || funcReturned['err'] == "")){
		 virtualMachineService.addVirtualMachineLog(hostMachine)
	}else{
		println "FUNC ERROR: "+funcReturned['err']
	}
	
	showManager(params)
}

def playVirtMachine = {
	def hostMachine = Machine.get(params?.id)
	def funcReturned  = funcService.executeDefinedCommand("${params?.virtName}",hostMachine,"virt","unpause")
	if(funcReturned && (funcReturned['err'] == null || funcReturned['err'] == "")){
		 virtualMachineService.addVirtualMachineLog(hostMachine)
	}else{
		println "FUNC ERROR: "+funcReturned['err']
	}
	showManager(params) 
}

def destroyVirtMachine = {
	def hostMachine = Machine.get(params?.id)
	def funcReturned  = funcService.executeDefinedCommand("${params?.virtName}",hostMachine,"virt","destroy")
	if(funcReturned && (funcReturned['err'] == null || funcReturned['err'] == "")){
		 virtualMachineService.addVirtualMachineLog(hostMachine)
	}else{
		println "FUNC ERROR: "+funcReturned['err']
	}
	showManager(params) 
}

def updateData = {
	def machines = new ArrayList()
	if(params?.id)
		machines.add(Machine.get(params?.id))
	else
		machines.addAll(Machine.findAllByType(Machine.HOST))
	try{
		// Failures are printed, not raised, so the manager still renders.
		virtualMachineService.addVirtualMachineLog(machines)
	}catch(Exception e){
		e.printStackTrace()
	}
	showManager(params)
}

private String quoteMapValue(Object value) {
	// Backslashes are escaped first so that the backslashes added for quotes and line breaks are
	// not doubled; it's becomes it\'s inside the single-quoted map value.
	return String.valueOf(value).replace('\\', '\\\\').replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
}

}
