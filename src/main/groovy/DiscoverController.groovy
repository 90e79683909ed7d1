/**
 * Pings each address of the configured subnet once with fping, polling every second until the process
 * finishes, and lists the hosts that answered.
 */
import org.codehaus.groovy.grails.commons.ConfigurationHolder

class DiscoverController {

    def index = { }

    def discoverMachine = {
        def machine = new Machine(hostName: params.ip, ip: params.ip)
        if (!machine.save()) flash.message = machine.errors.join(', ')
        redirect(controller: 'machine', action: 'list')
        }

    def search = {

        println "${params.IpClasses}"

        def proc = ["/usr/sbin/fping", "-c", "1", "-g", ConfigurationHolder.config.discover.subnet].execute()
        def exitValue = -1
        def output = null
        // exitValue() throws while the process is still running
        while(exitValue == -1){
        try{
        exitValue = proc.exitValue()
        }catch(Exception e){
        // Reading the whole output stream waits until fping closes it.
        output = proc.in.text
        println "Proc: ${output}"
        sleep(1000)
        }
        }
        if (output == null) output = proc.in.text
        [hosts: output.readLines().findAll { it }*.split(" ")*.getAt(0).unique()]
        }
}
