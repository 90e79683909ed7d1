/**
 * Records one run of an operation on a machine for a user; Grails supplies the id used by
 * toString, and the constraints let only pid, result, error, scheduledDate and userParametersValue
 * be null.
 */
class OperationLog {
    
    // Status values
    public static READY = 0
    public static RUNNING = 1
    public static COMPLETED = 2
    public static ERROR = 3
    public static SCHEDULED = 4
    
    Operation operation
    Machine machine
    Person user
    Date creationDate
    boolean queuedOnMachine = false
    Integer pid
    /**
     * Being a primitive int, an unset status is 0, which equals READY.
     */
    int status
    String result
    String error
    Long scheduledDate
    String userParametersValue
    
    String toString() { return "OperationLog : ${id}" }
    
    static constraints = {
        operation nullable: false
        machine nullable: false
        user nullable: false
        pid nullable: true
        result nullable: true
        error nullable: true
        scheduledDate nullable: true
        userParametersValue nullable: true
    }
}
