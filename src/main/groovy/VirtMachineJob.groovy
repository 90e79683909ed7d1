/*
 * Polls every host-type machine on a configured interval and passes the list to the virtual
 * machine service for logging.
 */
import org.codehaus.groovy.grails.commons.ConfigurationHolder

class VirtMachineJob {
  
  def timeout = new Long(ConfigurationHolder.config.job.virtmanager.polling.time)
  def virtualMachineService
  
  
  def execute() {
    println "VirtJob: ${new Date()}"
    def machines = Machine.findAllByType(Machine.HOST)
    try{
      virtualMachineService.addVirtualMachineLog(machines)
    }catch(Exception e){
      // Errors are only printed, so execute still returns normally.
      e.printStackTrace()
    }
    return null
  }
}
