/*
 * Describes how a directory user entry maps onto a Groovy object through Gldapo, which fills each
 * property from the directory attribute with the same name. The username property is the one
 * exception: its annotation binds it to the uid attribute. The class has no behaviour of its own.
 * It only gives the shape of the data that directory searches return.
 */
package ldap

import gldapo.schema.annotation.GldapoSynonymFor

/**
 * ldap schema for standard ldap objects.
 */
class User {
    /**
   * uid is how LDAP refers to usernames.
   */
    @GldapoSynonymFor("uid")
    String username

    /**
     * Every attribute from here on is declared as a plain String. Counters, flags and timestamps
     * such as badpwdcount, useraccountcontrol and pwdlastset therefore arrive as unparsed text,
     * and callers must convert them before comparing or doing arithmetic.
     */
    String countrycode
    String cn
    String msexchuseraccountcontrol
    String mailnickname
    String msexchhomeservername
    String msexchhidefromaddresslists
    String msexchalobjectversion
    String usncreated
    String objectguid
    String msexchrequireauthtosendto
    String whenchanged
    String memberof
    String accountexpires
    String displayname
    String primarygroupid
    String badpwdcount
    String objectclass
    String instancetype
    String msmqdigests 
    String objectcategory
    String samaccounttype
    String whencreated
    String lastlogon
    String useraccountcontrol 
    String msmqsigncertificates
    String samaccountname
    String userparameters 
    String mail
    String msexchmailboxsecuritydescriptor
    String adspath
    String lockouttime
    String homemta
    String description
    String msexchmailboxguid
    String pwdlastset
    String logoncount
    String codepage
    String name
    String usnchanged 
    String legacyexchangedn
    String proxyaddresses
    String userprincipalname 
    String admincount
    String badpasswordtime
    String objectsid
    String msexchpoliciesincluded
    String mdbusedefaults
    String distinguishedname
    String showinaddressbook
    String givenname
    String textencodedoraddress
    String lastlogontimestamp
    
}
