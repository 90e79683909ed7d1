/*
 * Defines a job whose timeout comes from the application configuration.
 */
import org.codehaus.groovy.grails.commons.ConfigurationHolder

class CommandControllerJob {
  /**
   * Read when the job is created, so a non-numeric setting makes creation fail.
   */
  def timeout = new Long(ConfigurationHolder.config.job.operation.controller.time)

  def execute() {
  }
}
