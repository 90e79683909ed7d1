// Application settings, read by Main through ConfigSlurper for the environment in grails.env.
login.default_pass = "symbolic"
login.controller.ldapsystem = false
func.cert.folder = "stubs/func/certs"
hardware.discover = "true"
job.operation.controller.time = 5000
job.operation.runner.time = 3000
job.scripts.runner.time = 3000
job.virtmanager.polling.time = 60000
// Characters refused in operation parameters and user parameter values, separated by whitespace.
validator.characters.denied = "; | & ` \$ > < ' \" \\"
thread.num.max = 100
script.folder = "scripts"
script.extension = "py"
discover.subnet = "127.0.0.1/32"
security.ldapRetrieveDatabaseRoles = false
// The in-memory directory server started when login.controller.ldapsystem is true.
ldap.base = "dc=example,dc=com"
ldap.port = 0
ldap.ldif = "stubs/ldap/users.ldif"
ldap.userDnPattern = "uid={0},ou=people"

environments {
    test {
        job.operation.runner.time = 500
        job.scripts.runner.time = 500
    }
}
