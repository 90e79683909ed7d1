/**
 * Plugin descriptor for the XML RPC plugin for GRAILS
 */
class XmlrpcGrailsPlugin {

    /**
     * The literal is numeric, so Groovy makes the version a BigDecimal rather than a string.
     */
    def version = 0.1
    
    /**
     * An empty map names no other plugins that must be loaded before this one.
     */
    def dependsOn = [:]

    def author = "Jane Doe"
    def authorEmail = "jane.doe@mail.example"
    def title = "This plugin adds XML RPC functionality to GRAILS"
    // Careful about the indentation of the HEREDOC
    def description = '''The XML RPC plugin allows a grails Service to extend the Xmlrpc class
to become an XML RPC handler.  The methods of the service, become the
names of the functions for the RPC call.
'''

    // URL to the plugin's documentation
    def documentation = "http://grails.codehaus.org/XML+RPC+Plugin"

    /**
     * The following closures correspond to events during the
     * lifecycle of Grails.
     */     

    def doWithWebDescriptor = { xml ->
        // TODO Add XML RPC servlet elements
    }

    /**
     * Grails runs doWithSpring while it collects bean definitions, before any application context
     * exists.
     */
    def doWithSpring = {
        // TODO Implement runtime spring config (optional)
    }

    /**
     * The ctx argument is the application context that Grails has already built, so its beans can
     * be looked up here.
     */
    def doWithDynamicMethods = { ctx ->
        // TODO Implement registering dynamic methods to classes (optional)
    }

    /**
     * Grails calls this after the context is refreshed and passes that context in.
     */
    def doWithApplicationContext = { applicationContext ->
        // TODO Implement post initialization spring config (optional)
    }

    def onChange = { event ->
        // TODO Implement code that is executed when any artefact that this plugin is
        // watching is modified and reloaded. The event contains: event.source,
        // event.application, event.manager, event.ctx, and event.plugin.
    }

    /**
     * Takes the same single event argument as onChange above.
     */
    def onApplicationChange = { event ->
        // TODO Implement code that is executed when any artefact that this plugin is
        // watching is modified and reloaded. The event contains: event.source,
        // event.application, event.manager, event.ctx, and event.plugin.
    }
}
