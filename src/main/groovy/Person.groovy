/**
 * Person domain class.
 */
class Person {
    /**
     * Shared login name for the root account; being static, GORM does not map it to a column.
     */
    static String ROOT_USER = "root"

   /**
    * User login name for form based authentication
    *
    */

    String    username
	
	/**
    * User real name/full name
    *
    */

	String    userRealName
	
   /**
    * password used for the password field (for form based login)
    *
    */
 
    String    passwd
 	 
   /**
    * enabled status. users can be disabled
    */
    boolean   enabled = false
	

   /**
    * The user's email.
    */ 
   String    email
   /**
    * If the user wants their email to be available to
	* other users
	*/
	boolean 	emailShow = false
	
    /**
    * if pass property exists on an instance it won't be persisted, its transient,
    * use to hold a clear text password.
    */
    String pass = '[secret]'

   /**
    * the date a user last logged in
    */
    Date lastLogin

   /**
    * user needs to know about Authority, but not implement it.
    *
    */
    static hasMany = [authorities: Authority,grantedMachines:Machine]

    /**
     * Makes Authority the owning side of the many-to-many with authorities, so saves cascade from
     * Authority to Person, not the reverse.
     */
    static belongsTo = Authority
    /**
     * Listing pass here keeps GORM from mapping it; passwd is the only password field that is
     * stored and validated.
     */
    static transients = ['pass']

   /**
    * constraints, e.g. username must not be blank and must be unique
    *
    */ 
    static constraints = {
        username( blank: false, unique: true )
        userRealName(blank:false)
        passwd( blank: false )
        lastLogin(nullable:true )

		enabled()
    }
    /**
     * Renders the person as the login name alone; a null username yields the text "null".
     */
    String toString() {
        return "${username}"
    }
}
