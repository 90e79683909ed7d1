package calvitia

/**
 * Reads what "command run" prints, the list [exit code, output, error output], into [err:, text:]:
 * the output is the text, and a non-zero exit code makes the error output the error.
 */
class CommandResponseManager extends DefaultResponseManager {

    Map run(String ret) {
        def funcReturned = ret?.trim() ? new LiteralReader(ret).read() : null
        if (!(funcReturned instanceof List)) {
            return defaultResponseCatcher(ret)
        }
        def err = funcReturned[0] ? (funcReturned[2] ?: "Exit code ${funcReturned[0]}") : ''
        return [err: err, text: funcReturned[1]]
    }
}
