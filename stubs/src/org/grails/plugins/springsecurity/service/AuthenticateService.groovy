// Stand-in for the sign-in plug-in's service (not served): the logged-in Person, the password
// encoding, the security settings, and the checks of the plug-in's filters (login, request map).
// With login.controller.ldapsystem on, it runs an in-memory directory server (UnboundID) seeded from
// stubs/ldap/users.ldif and signs directory users in through Spring Security's LDAP provider.
package org.grails.plugins.springsecurity.service

import com.unboundid.ldap.listener.InMemoryDirectoryServer
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig
import com.unboundid.ldap.listener.InMemoryListenerConfig
import java.security.MessageDigest
import org.codehaus.groovy.grails.commons.ConfigurationHolder
import org.springframework.security.AuthenticationException
import org.springframework.security.ldap.DefaultSpringSecurityContextSource
import org.springframework.security.providers.UsernamePasswordAuthenticationToken
import org.springframework.security.providers.ldap.LdapAuthenticationProvider
import org.springframework.security.providers.ldap.authenticator.BindAuthenticator
import org.springframework.security.userdetails.UsernameNotFoundException

class AuthenticateService {
    def securityConfig = [security: ConfigurationHolder.config.security]
    def ldapProvider

    static Class domain(String name) { host.Gorm.store.keySet().find { it.name == name } }

    def userDomain() {
        def id = host.WebHost.CURRENT.get()?.session?.userId
        id ? domain('Person').get(id) : null
    }

    String passwordEncoder(String text) {
        MessageDigest.getInstance('MD5').digest(text.bytes).collect { Integer.toHexString(0xFF & it) }.join()
    }

    def login(String username, String password) {
        def person = domain('Person').findByUsername(username)
        if (person?.enabled && person.passwd == passwordEncoder(password)) return person
        if (!ldapProvider || !password) return null
        try {
            ldapProvider.authenticate(new UsernamePasswordAuthenticationToken(username, password)).principal.domainClass
        } catch (AuthenticationException e) {
            null
        }
    }

    // The first Requestmap row whose url pattern matches decides; unmatched URLs need a login.
    boolean allowed(String path, person) {
        def rule = domain('Requestmap').list().find {
            path.toLowerCase() ==~ it.url.toLowerCase().replace('/**', '\u0000').replace('*', '[^/]*').replace('\u0000', '(/.*)?')
        }
        if (!rule) return person != null
        def roles = rule.configAttribute.split(',')*.trim()
        'IS_AUTHENTICATED_ANONYMOUSLY' in roles || person?.authorities?.any { it.authority in roles }
    }

    def startDirectory(ldapConfig) {
        def config = new InMemoryDirectoryServerConfig(ldapConfig.base)
        config.listenerConfigs = [InMemoryListenerConfig.createLDAPConfig('ldap', ldapConfig.port)]
        def server = new InMemoryDirectoryServer(config)
        server.importFromLDIF(true, ldapConfig.ldif)
        server.startListening()
        def source = new DefaultSpringSecurityContextSource("ldap://localhost:${server.listenPort}/${ldapConfig.base}")
        source.afterPropertiesSet()
        def authenticator = new BindAuthenticator(source)
        authenticator.userDnPatterns = [ldapConfig.userDnPattern] as String[]
        ldapProvider = new LdapAuthenticationProvider(authenticator)
        ldapProvider.userDetailsContextMapper = new ldap.LdapDetailsMapper(grailsDaoImpl: new GrailsDaoImpl(), authenticateService: this)
        server
    }
}

// Stand-in for the plug-in's user lookup in the database.
class GrailsDaoImpl {
    def loadUserByUsername(String username, boolean loadRoles) {
        def person = AuthenticateService.domain('Person').findByUsername(username)
        if (!person) throw new UsernameNotFoundException("User not found: $username")
        [domainClass: person]
    }
}
