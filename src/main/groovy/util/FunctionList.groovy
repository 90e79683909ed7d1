/*
 * Turns a comma-separated string of names into a List of trimmed strings by building Groovy
 * list-literal source and evaluating it.
 */
package util

class FunctionList {

    static def generate(String functions) {
        def functionListString = '['
        functions?.split(",")?.each {
            // escape backslashes and quotes so each name stays a plain string literal
            functionListString += "'${it.trim().replace('\\', '\\\\').replace("'", "\\'")}',"
        }
        // Drops the trailing comma left by the loop.
        functionListString -= ~/,$/
        functionListString += ']'

        def binding = new Binding()
        def shell = new GroovyShell(binding)
        return shell.evaluate(functionListString)
    }

}
