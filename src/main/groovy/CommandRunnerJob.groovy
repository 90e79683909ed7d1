/*
 * Runs every ready operation log entry's command through funcService and records its output, error
 * and final status on the entry.
 */
import org.codehaus.groovy.grails.commons.ConfigurationHolder

class CommandRunnerJob {
    
    def timeout = new Long(ConfigurationHolder.config.job.operation.runner.time)
    def funcService

    def execute() {
        
        def operations = OperationLog.findAllByStatus(OperationLog.READY)
        operations?.each {op ->
            
            op.status = OperationLog.RUNNING
            // Saved before the command runs, so the entry reads as running meanwhile.
            op.save()

            println("Running OpLog ID ${op.id} - Operation ${op.operation} on ${op.machine}")
            
            def results = null
            try {
                results = funcService.executeCommands(op.operation, op.machine, op.userParametersValue, null)

                // A non-empty err marks an error even with text output; a null result counts as
                // completed.
                if(results && results['err']) {
                    op.status = OperationLog.ERROR
                }
                else{
                    op.status = OperationLog.COMPLETED
                }

                op.result = results?.text
                op.error = results?.err
                op.save()
            }
            catch(Exception e) {
                // Caught so one failure is recorded and the loop continues with the next entry.
                op.error = e
                op.status = OperationLog.ERROR
                op.save()
            }
        }
    }
}
