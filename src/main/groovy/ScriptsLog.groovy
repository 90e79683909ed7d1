/**
 * <p>Represents the status of a script.</p>
 */
public class ScriptsLog {

    /**
     * Codes 0 to 4 stored in the int status field; nothing in this class limits status to these
     * values.
     */
    public static def READY = 0
    public static def RUNNING = 1
    public static def COMPLETED = 2
    public static def ERROR = 3
    public static def SCHEDULED = 4


    // Script this status belongs to
    Scripts script
    // User who runs the script
    Person user
    // Date when status was created
    Date creationDate
    // Status code of the script
    int status
    // Result after the script executed
    String result = null
    // Error after the script executed
    String error = null
    // When the script is scheduled to run
    Long scheduledDate = null

    /**
     * Grails validation requires script and user, while result, error and scheduledDate may stay
     * null, matching their null defaults.
     */
    static constraints = {
        script nullable: false
        user nullable: false
        result nullable: true
        error nullable: true
        scheduledDate nullable: true
    }

    /**
     * Shows only the id, which stays null until the record is saved.
     */
    String toString() {
        return "ScriptsLog : ${this.id}"
    }
}
