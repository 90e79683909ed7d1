/*
 * Persists an operation that calls a module function, and rejects any parameter string containing
 * a configured denied character.
 */
import org.codehaus.groovy.grails.commons.ConfigurationHolder

/**
 * Operation Domain Class
 */

class Operation {

    static hasMany = [tags: Tag, dependencies: Operation, userParameters: UserParameter]

    String name
    Module module
    String moduleFunction
    String parameters
    String description = ""
    boolean asyncMode = false
    String icon = "default-op.gif"

    static constraints = {

        // rejects parameters containing any of the configured denied characters
        parameters(validator: {
            // The configured value splits on whitespace, so each token is a denied substring: ";
            // |" rejects "a|b" but accepts "ab".
            List deniedChars = ConfigurationHolder.config.validator.characters.denied.split() as List
            for(x in deniedChars){
                if(it.contains(x)){
                    return false
                }
            }
            return true
        })
    }


    /**
     * Interpolation gives the text "null" when name is unset.
     */
    String toString(){
        return "$name"
    }

}
