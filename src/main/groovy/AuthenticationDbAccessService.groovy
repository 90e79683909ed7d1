/*
 * Creates a Person with the configured default password, adds it to the base authority and, for a
 * truthy symbolicRoot, the root authority, printing memberships.
 */
import org.codehaus.groovy.grails.commons.ConfigurationHolder

class AuthenticationDbAccessService {
    def authenticateService
	
    boolean transactional = true

    def saveNewLdapUser(username, enabled, symbolicRoot) {
     
       println "RootUser Entered: ${symbolicRoot}"
       // Every user made here gets the same encoded default password, with placeholder name and
       // email.
       def person= new Person(username: "${username}", userRealName: "unknown", passwd: authenticateService.passwordEncoder(ConfigurationHolder.config.login.default_pass), 
                            enabled: enabled, email: "email@server.dom", emailShow: false, description:"")              
       // Saved before linking so the authority references a persisted person.
       person.save()

       def role_user=Authority.findAllByAuthority(Authority.BASE_AUTH)     
       role_user.get(0)?.addToPeople(person)  //first matching authority gets the new user
       role_user.get(0)?.save()      
       println "Users: ${role_user.people}"

       // Groovy truth applies, so a non-empty string or true grants root.
       if (symbolicRoot){
			println "Configuring ROOT Authority" 
			def role_admin=Authority.findByAuthority(Authority.ROOT_AUTH)
			role_admin?.addToPeople(person)
			role_admin?.save()         
			
			println "Admin Users: ${role_admin.people}"
        }   
	   
	// Looked up again so root members print whether or not this branch ran.
	def role_admin=Authority.findByAuthority(Authority.ROOT_AUTH)	
return println("Admin Users: ${role_admin.people}")
} //end db method

}
