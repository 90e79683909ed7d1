/*
 * Runs every ScriptsLog in READY status and records each outcome on the same record. Each record
 * is set to RUNNING and saved before its script runs. A Python script runs as an external process,
 * and its exit code decides between COMPLETED, with standard output stored as the result, and
 * ERROR, with standard error stored as the error. SSH and unrecognised types go straight to ERROR.
 */
import org.codehaus.groovy.grails.commons.ConfigurationHolder

class ScriptsRunnerJob {
  /**
   * Read from config key job.scripts.runner.time and converted to Long when the job is created.
   */
  def timeout = new Long(ConfigurationHolder.config.job.scripts.runner.time)

  def scriptsService

  def execute() {
    def scripts = ScriptsLog.findAllByStatus(ScriptsLog.READY)
    scripts?.each { scriptLog ->
      scriptLog.status = ScriptsLog.RUNNING
      scriptLog.save()
      println "Running ScriptsLog ID ${scriptLog.id} - Script ${scriptLog.script}"
      try {
        if (scriptLog.script.type?.equals(Scripts.PYTHON)) {
          def fileToRun = scriptsService.generateFullFileName(scriptLog.script?.fileName)
          def command = ["python", "${fileToRun}"]
          println "Command: ${command}"
          def proc = command.execute()
          def out = new StringBuffer(), err = new StringBuffer()
          // Reads both streams until the script exits, so records run one at a time in list order.
          proc.waitForProcessOutput(out, err)
          println "Exit Value: ${proc.exitValue()}"
          // An exit code of zero counts as success; any other value marks the record ERROR.
          if (proc.exitValue() != 0) {
            println "Script Error ${err}"

            scriptLog.error = err.toString()
            scriptLog.status = ScriptsLog.ERROR
            scriptLog.save()
          } else {
            println "Script successful"
            scriptLog.error = null
            scriptLog.result = out.toString()
            scriptLog.status = ScriptsLog.COMPLETED
            scriptLog.save()
          }
        } else if (scriptLog.script.type?.equals(Scripts.SSH)) {
          println "SSH Script"
          scriptLog.error = "Script language not yet implemented"
          scriptLog.status = ScriptsLog.ERROR
          scriptLog.save()
        } else {
          println "Not recognized"
          scriptLog.error = "Script language not recognize"
          scriptLog.status = ScriptsLog.ERROR
          scriptLog.save()
        }
      } catch (Exception e) {
        e.printStackTrace()
        scriptLog.error = e
        scriptLog.status = ScriptsLog.ERROR
        scriptLog.save()
      }
    }
  }
}
