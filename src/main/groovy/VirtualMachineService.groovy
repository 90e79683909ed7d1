/**
 * Records the state of virtual machines running on a list of host machines. For each host,
 * getVirtualMachineInfo runs the "Virtual Machines Info" operation and a dmesg grep through
 * funcService, and returns a map from guest name to state, memory, CPU count and the guest's share
 * of host memory, or null when func fails. addVirtualMachineLog then creates or updates one VmLog
 * per guest name. It also marks as "Stopped" any logged guest of that host that the latest
 * successful query did not report.
 */
class VirtualMachineService {

    boolean transactional = true
    def xmlRpcService
    def funcService
    
    def addVirtualMachineLog = { machines ->  machines?.each{ machine ->
			println "Machine: " + machine

			def virtMachines = getVirtualMachineInfo(machine)

			// Addition log on virtual machines
			virtMachines?.each{ name, parameters ->

				def savedVirtMachine = VmLog.findByMachineName(name)
				// The lookup is by guest name only, so a guest that moves to another host updates
				// its existing row, which moves to the new host.
				if (!savedVirtMachine) {
					new VmLog(date: new Date(), machineName: name, hostMachine: machine, status: parameters['state'],
						totalMemory: new Long("${parameters['memory']}"), nrVirtProc: parameters['nrCpu'], memoryPercentage: new Double(parameters['memoryPercentage'])).save()
				} else {
					savedVirtMachine.date = new Date()
					savedVirtMachine.hostMachine = machine
					savedVirtMachine.totalMemory = new Long("${parameters['memory']}")
					savedVirtMachine.status = parameters['state']
					savedVirtMachine.nrVirtProc = parameters['nrCpu']
					savedVirtMachine.memoryPercentage = new Double(parameters['memoryPercentage'])
					savedVirtMachine.save()
				}
			}

			// Aggiornamento dei log se alcune virtual machines sono state fermate.
			def savedVirtMachines = virtMachines == null ? [] : VmLog.findAllByHostMachine(machine)
			// If the query failed, virtMachines is null and no saved guest of this host is touched;
			// if it found nothing, every saved guest of this host ends up marked Stopped.
			savedVirtMachines?.each { savedVM ->
				println "SavedVM: " + savedVM
				def trovato = false
				virtMachines?.each{ name, parameters ->
					if (name?.equals(savedVM.machineName)) {
						println "${savedVM.machineName}"
						trovato = true
					}
				}
				if (!trovato) {
					savedVM.status = "Stopped"
					savedVM.save()
				}
			}
		}
    }

    def getVirtualMachineInfo = { machine ->
		def virtualMachineOperation = Operation.findByName("Virtual Machines Info")
		def totalHostMemory = ""
		def virtMachines = [:]
		if (virtualMachineOperation && machine) {
			def virtResult = funcService.executeCommands(virtualMachineOperation, machine, null, null)
			// Execution of the command dmesg for find host memory
			def memResult = funcService.executeDefinedCommand("grep Memory /var/log/dmesg", machine, "command", "run")

			// On any error the map is null, and no guest is reported for this host.
			if (virtResult && virtResult["err"] || (memResult && memResult["err"])) {
				println "FUNC ERROR: " + virtResult["err"] + " - " + memResult["err"]
				virtMachines = null
			} else {
				totalHostMemory = getHostMachineMemoryFromDmesg(memResult["text"])
				virtResult["text"]?.each { machineName, parameters ->
					def memory = parameters["memory"]
					def cpus = parameters["nrVirtCpu"]
					def state = parameters["state"]
					// The host's own domain is left out, so only guests get logged.
					if (!machineName.equals("Domain-0")) {
						// Gives the guest's memory as a percentage of the host's memory, e.g. 512
						// / 2048 * 100 = 25.
						def percentage = (new Long(memory) / new Long(totalHostMemory)) * 100
						println "HostTotalMemory: " + totalHostMemory + " - " + percentage
						Map map = [state: state, memory: memory, memoryPercentage: percentage, nrCpu: cpus]
						virtMachines["${machineName}"] = map
					}
				}
			}
		}
		virtMachines
	}

	/**
	 * Takes the text from the first digit up to and including the next space, then trims it; for
	 * "Mem: 2048 used" this gives "2048".
	 */
	def getHostMachineMemoryFromFree = {text ->
		def indexIn = text.findIndexOf{ it == "0" || it == "1" || it == "2" || it == "3" || it == "4" || it == "5" || it == "6" || it == "7" || it == "8" || it == "9"}
		def indexOut = text.findIndexOf(indexIn){it == " "}
		text[indexIn..indexOut]?.trim()
	}

	/**
	 * Takes the text after "Memory: " and stops two characters before the first "/", which drops
	 * the unit letter; for "Memory: 2048k/4096k" this gives "2048".
	 */
	def getHostMachineMemoryFromDmesg = {text ->
		def stringToFind = "Memory: "
		def indexIn = text.indexOf(stringToFind)
		indexIn = indexIn + stringToFind.size()
		def indexOut = text.findIndexOf(indexIn){it == "/"}
		indexOut = indexOut - 2
		text[indexIn..indexOut]?.trim()
	}
}
