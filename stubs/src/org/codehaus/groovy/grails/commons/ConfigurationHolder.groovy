// Stand-in for the Grails host: holds the application configuration that Main reads from Config.groovy.
package org.codehaus.groovy.grails.commons

class ConfigurationHolder {
    static ConfigObject config = new ConfigObject()
}
