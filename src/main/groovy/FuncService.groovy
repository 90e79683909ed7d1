/*
 * Drives the func command-line tool and parses its answers. reloadCerts turns each .cert file in
 * the configured folder into a Machine record holding the host's resolved IP. executeCommands and
 * executeDefinedCommand build a "func <host> call ..." argument list and hand it to
 * executeCommand. executeCommand runs the process, reads its standard output, and gives the text
 * to a response manager chosen from managersMap by command name, with the method chosen by module
 * function. Any miss or error falls back to DefaultResponseManager.defaultResponseCatcher.
 */
import org.codehaus.groovy.grails.commons.ConfigurationHolder
import org.codehaus.groovy.control.CompilerConfiguration
import org.codehaus.groovy.control.customizers.SecureASTCustomizer
import org.codehaus.groovy.ast.expr.ConstantExpression
import org.codehaus.groovy.ast.expr.ListExpression
import org.codehaus.groovy.ast.expr.MapEntryExpression
import org.codehaus.groovy.ast.expr.MapExpression
import org.codehaus.groovy.ast.stmt.BlockStatement
import org.codehaus.groovy.ast.stmt.ExpressionStatement
import org.codehaus.groovy.ast.stmt.ReturnStatement

class FuncService {

   static def ClassPackage  = "calvitia"
   static def ClassSuffix  = "ResponseManager"
   boolean transactional = false

	/**
	 * Keys are the fully qualified names that executeCommand derives from a command, so a command
	 * needs an entry here to get its own parser.
	 */
	def managersMap = ['calvitia.DefaultResponseManager' : calvitia.DefaultResponseManager,
						'calvitia.CommandResponseManager' : calvitia.CommandResponseManager,
						'calvitia.VirtResponseManager' : calvitia.VirtResponseManager,
						'calvitia.ServiceResponseManager' : calvitia.ServiceResponseManager ]

	// Creates or updates a Machine for every host that has a .cert file in the cert folder
	def reloadCerts = {
		def certFolder= ConfigurationHolder.config.func.cert.folder
		println("CertFolder : " + certFolder)
		def dnsClosure = { hostname ->
		    String reference = null
		    try {
		        reference = InetAddress.getByName(hostname).toString().split("/")[1]
		    }catch(java.net.UnknownHostException e){
		        System.out.println(e.toString())
		        reference='0.0.0.0'
		    }
		    return reference
		}
		def certdir = certFolder as File
		def listhost = []
		certdir.listFiles({ dir, file -> file ==~ /.*?\.cert/ } as FilenameFilter).each{
			// The regex filter keeps only names ending in ".cert"; removing "<folder>/" and
			// ".cert" turns "/certs/web1.cert" into "web1".
			listhost.add(it.toString() - (certdir.toString() + "/") -'.cert')
		}
		listhost.each { name ->
				def machine = Machine.findByHostName(name)
				// An existing machine only has its IP refreshed; other fields stay as they are.
				if (machine){
						machine.ip = dnsClosure(name)
						machine.save()
				} else {
						def ipValue = dnsClosure(name)
						println(name + " --> " + ipValue)
						def newM = new Machine(hostName: name, ip: ipValue)
						// A failed save is printed, not thrown, so the remaining hosts are still
						// processed.
						if (!newM.save()){
								newM.errors.each { println(it) }
						}
				}
		}
  }

  Map executeCommands(operation, machine, String userValues, Map bindings){
      def binding = new Binding()
      // userValues may hold only literal maps, lists and constants, with no imports or method
      // definitions, so evaluating it yields data such as "[a:'x', b:2]".
      def literalOnly = new SecureASTCustomizer()
      literalOnly.methodDefinitionAllowed = false
      literalOnly.importsWhitelist = []
      literalOnly.starImportsWhitelist = []
      literalOnly.staticImportsWhitelist = []
      literalOnly.staticStarImportsWhitelist = []
      literalOnly.expressionsWhitelist = [MapExpression, MapEntryExpression, ListExpression, ConstantExpression]
      literalOnly.statementsWhitelist = [BlockStatement, ExpressionStatement, ReturnStatement]
      def compilerConfig = new CompilerConfiguration()
      compilerConfig.addCompilationCustomizers(literalOnly)
      def shell = new GroovyShell(binding, compilerConfig)
      def userParametersValue = null
      if (userValues){
            userParametersValue = shell.evaluate(userValues)
      }
      def userParametersList = ""
      // Only the values are used, joined by spaces in map order, so "[a:'x', b:2]" becomes "x 2".
      userParametersValue?.keySet()?.each {
        if (!userParametersList.equals("")){
         userParametersList = userParametersList + " "
        }
        userParametersList = userParametersList + "${userParametersValue[it]}"
      }
      def commandToUse = operation.module.command
      def functionToUse = operation.moduleFunction
      // A function starting with a dot joins the command, so "virt" plus ".state" gives one
      // argument "virt.state" and no separate function.
      if  ((operation.moduleFunction)?.startsWith(".")){
         commandToUse = commandToUse + operation.moduleFunction
         functionToUse = null
      }
      def op = ["func", "${machine?.hostName}", "call"]
      if (commandToUse)
        op.add(commandToUse)
      if (functionToUse)
        op.add(functionToUse)
      if (operation.parameters){
        // Splitting on single spaces makes each word its own argument, so a value that contains
        // spaces is split apart.
        def parArr = operation.parameters.split(" ")
        parArr?.each {
          op.add(it)
        }
      }
      if (userParametersList){
          def parArr = userParametersList.split(" ")
          parArr?.each {
            op.add(it)
          }
      }
      // The unmerged command and function are passed, so the parser is still chosen by module.
      return executeCommand(op, operation.module.command, operation.moduleFunction)
  }

  Map executeDefinedCommand(String commandText, machine, String command, String moduleFunction){
      def op = ["func", "${machine?.hostName}", "call"]
      op.add(command)
      op.add(moduleFunction)
      // commandText is added as one argument without splitting.
      op.add(commandText)
      return executeCommand(op, command, moduleFunction)
  }

  Map executeCommand(commandToRun, command, moduleFunction) {
    println ("Command to execute: " + commandToRun)
    def returnedMap  = new LinkedHashMap()
    // Executing a list runs the program directly, with each element as one argument and no shell.
    def proc = commandToRun.execute()
    // Both streams are read while func runs, so a long answer can't fill a pipe and stall it
    def output = new StringBuffer()
    // Standard error is read but thrown away; only standard output is parsed.
    proc.waitForProcessOutput(output, new StringBuffer())
    def procText = output.toString()
    try {
		    if (command){
			    // e.g. "command" -> calvitia.CommandResponseManager
			    def classToSearch = ClassPackage + "." + command[0].toUpperCase() + command[1..-1] + ClassSuffix
					Class personalizedRespManager = managersMap[classToSearch]
					def classInstance = personalizedRespManager?.newInstance()
					// Strips the dot so ".state" maps to a manager method named "state".
					if (moduleFunction?.startsWith(".")){
						  moduleFunction = moduleFunction[1..-1]
					}
					// respondsTo returns a list of matching methods, and a non-empty list counts
					// as true.
					if (classInstance.metaClass.respondsTo(classInstance, moduleFunction)){
							returnedMap = classInstance."$moduleFunction"(procText)
					} else {
							returnedMap =  new calvitia.DefaultResponseManager().defaultResponseCatcher(procText)
					}
		    }else{
					returnedMap =  new calvitia.DefaultResponseManager().defaultResponseCatcher(procText)
    	}
	  }catch (Exception e) {
   			// Any exception, such as a missing manager or a parser failure, falls back to the
   			// default parser on the same output.
   			print("Error detected, switching to default response manager")
    		returnedMap = new calvitia.DefaultResponseManager().defaultResponseCatcher(procText)
		}
    return returnedMap
  }

}
