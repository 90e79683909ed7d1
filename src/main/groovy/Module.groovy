/**
 * Holds a named entry's command, function, description and icon text, and prints as its name.
 */
class Module {

    String name
    String command
    String function
    String description
    String icon

    static def constraints = {
        name(blank:false)
        command(blank:false)
        function(blank:false)
        description(nullable:true)
        icon(nullable:true)
    }

    /**
     * An unset name prints as the text "null".
     */
    String toString() {
        "${name}"
    }
}
