/**
 * Starts the application as the Grails host would: reads Config.groovy and DataSource.groovy for the
 * environment in the grails.env property (development unless set), opens the database, creates the
 * services and hands them by property name to controllers, jobs, tag libraries and each other, runs
 * BootStrap, repeats each job every timeout milliseconds and serves HTTP on server.port (8080).
 */
import host.Gorm
import host.WebHost
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.codehaus.groovy.grails.commons.ConfigurationHolder
import org.grails.plugins.springsecurity.service.AuthenticateService

class Main {

    static void main(String[] args) {
        start(Integer.getInteger('server.port', 8080))
    }

    static WebHost start(int port) {
        def env = System.getProperty('grails.env', 'development')
        ConfigurationHolder.config = new ConfigSlurper(env).parse(Config)
        Gorm.init(new ConfigSlurper(env).parse(DataSource).dataSource, [Authority, Cluster, HardwareInfo, Machine, Module, Operation,
                  OperationLog, Person, Requestmap, Scripts, ScriptsLog, Tag, UserParameter, VmLog])
        def beans = [funcService: new FuncService(), scriptsService: new ScriptsService(), virtualMachineService: new VirtualMachineService(),
                     threadPoolService: new ThreadPoolService(), authenticationDbAccessService: new AuthenticationDbAccessService(),
                     xmlRpcService: new XmlRpcService(), authenticateService: new AuthenticateService()]
        def web = new WebHost([ApiController, AuthorityController, ClusterController, DiscoverController, LogoutController, MachineController,
                               ModuleController, OperationController, OperationLogController, ScriptsController, ScriptsLogController,
                               VirtualMachineController], [new ChartTagLib(), new MachineListTagLib(), new SymbolicFormatterTagLib()], beans)
        beans.values().each { web.inject(it) }
        if (ConfigurationHolder.config.login.controller.ldapsystem) beans.authenticateService.startDirectory(ConfigurationHolder.config.ldap)
        web.inject(new BootStrap()).init(null)
        def scheduler = Executors.newSingleThreadScheduledExecutor()
        [new CommandRunnerJob(), new CommandControllerJob(), new ScriptsRunnerJob(), new VirtMachineJob()].each { job ->
            web.inject(job)
            def run = { try { synchronized (WebHost.LOCK) { job.execute() } } catch (Throwable t) { t.printStackTrace() } }
            scheduler.scheduleWithFixedDelay(run as Runnable, job.timeout, job.timeout, TimeUnit.MILLISECONDS)
        }
        web.start(port)
        web
    }
}
