/**
 * User Roles
 */
class Authority {

	static def ROOT_AUTH = "ROLE_SUPERUSER"
	static def BASE_AUTH = "ROLE_USER"

    static hasMany = [people:Person,tags:Tag]

	String description
    /**
     * Starts as the ROLE_ prefix, so the blank check fails only if it is set empty.
     */
    String authority  = "ROLE_"

    static constraints = {
      	authority blank: false
		description()
    }

	/**
	 * Displays the description, not the authority code.
	 */
	String toString(){
		return this.description
	}
}
