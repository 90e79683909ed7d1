/**
 * Grails domain record for a named Python or SSH script, with a unique, non-blank file name and
 * links to many tags.
 */
class Scripts {
	
	static PYTHON = 'python'
	static SSH = 'ssh'
    static hasMany = [ tags : Tag ]
	
	static constraints = {
		name(blank:false)
		author(nullable:true)
		type(inList:[PYTHON, SSH])
		description(nullable:true)
        fileName( blank:false, nullable:false, unique:true)
	}
	
	String name
	String author
	String type
	String description
	String fileName
	boolean dynamic = false
	
	String toString() {
		
		// A null name renders as the text null.
		return "${name}"
		
	}
	
}
