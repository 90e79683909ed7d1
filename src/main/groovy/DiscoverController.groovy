/**
 * Pings each address of a fixed /24 subnet once with fping, polling every second until the process
 * finishes.
 */
class DiscoverController {

    def index = { }

    def discoverMachine = {

        }

    def search = {

        println "${params.IpClasses}"

        def proc = ["/usr/sbin/fping", "-c", "1", "-g", "192.168.33.0/24"].execute()
        def exitValue = -1
        // exitValue() throws while the process is still running
        while(exitValue == -1){
        try{
        exitValue = proc.exitValue()
        }catch(Exception e){
        // Reading the whole output stream waits until fping closes it.
        println "Proc: ${proc.in.text}"
        sleep(1000)
        }
        }
        }
}
