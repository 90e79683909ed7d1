/**
 * Named, described tag of one of three kinds, displayed by its name.
 */
class Tag {
	
	static String MACHINE_TAG 	= 'MACHINE_TAG'
	static String OPERATION_TAG 	= 'OPERATION_TAG'
	static String SCRIPT_TAG 	= 'SCRIPT_TAG'


	String name
	String description
	String type = MACHINE_TAG

    /**
     * Names must be unique, and type must equal one of the three kind constants.
     */
    static constraints = {
		name blank:false, unique:true
		description blank: false
		type inList:[MACHINE_TAG, OPERATION_TAG, SCRIPT_TAG]
    }
	
	String toString(){
		return "$name"
	}
}
