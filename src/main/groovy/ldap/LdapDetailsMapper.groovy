/*
 * Maps a user who has signed in through LDAP onto a database-backed user. The Spring Security
 * superclass builds the LDAP details, then the code makes sure a Person record exists for that
 * username. If the first lookup finds no such user, it creates one. It then loads the record again
 * and wraps both in a GrailsLdapUser.
 */
package ldap

import org.codehaus.groovy.grails.commons.ConfigurationHolder
import org.codehaus.groovy.grails.plugins.springsecurity.ldap.GrailsLdapUser
import org.springframework.ldap.core.DirContextOperations
import org.springframework.security.GrantedAuthority
import org.springframework.security.userdetails.UserDetails
import org.springframework.security.userdetails.UsernameNotFoundException
import org.springframework.security.userdetails.ldap.LdapUserDetails
import org.springframework.security.userdetails.ldap.LdapUserDetailsMapper

class LdapDetailsMapper extends LdapUserDetailsMapper {

    def grailsDaoImpl
    def authenticateService

    @Override
    public UserDetails mapUserFromContext(DirContextOperations ctx, String username, GrantedAuthority[] authorities) {

        LdapUserDetails ldapDetails = super.mapUserFromContext(ctx, username, authorities)

        // Passed to both lookups to say whether database roles are loaded too.
        Boolean retrieveDatabaseRoles = authenticateService.securityConfig.security.ldapRetrieveDatabaseRoles
        // This has *nothing* to do with ldap just gets user details out of database.

        try {
            // The result is discarded, so this only checks that a record exists; only a missing
            // user leads to creation.
            grailsDaoImpl.loadUserByUsername(ldapDetails?.username, retrieveDatabaseRoles)
        } catch (UsernameNotFoundException ignored) {
            // No database entry yet: create one with the default password and the ROLE_USER authority
            def userEntry = new Person(username: "${ldapDetails?.username}", userRealName:"unknown", passwd:
                            authenticateService.passwordEncoder(ConfigurationHolder.config.login.default_pass), enabled: ldapDetails?.enabled,
                            email: "", emailShow:Boolean.FALSE, description: "")
            userEntry.save()
            // The new person is linked to the first ROLE_USER authority found, and that authority
            // is saved.
            def role_user = Authority.findAllByAuthority(Authority.BASE_AUTH)
            role_user.get(0)?.addToPeople(userEntry)
            role_user.get(0)?.save()
        }

        // Runs after any creation so the new record is found.
        def dbDetails = grailsDaoImpl.loadUserByUsername(ldapDetails?.username, retrieveDatabaseRoles)
        return new GrailsLdapUser(ldapDetails, dbDetails.domainClass)
    }
}
