// Stand-in for the sign-in plug-in's LDAP user: the directory details joined to the database Person.
package org.codehaus.groovy.grails.plugins.springsecurity.ldap

import org.springframework.security.userdetails.ldap.LdapUserDetails

class GrailsLdapUser implements LdapUserDetails {
    @Delegate LdapUserDetails ldapDetails
    def domainClass

    GrailsLdapUser(LdapUserDetails ldapDetails, domainClass) {
        this.ldapDetails = ldapDetails
        this.domainClass = domainClass
    }
}
