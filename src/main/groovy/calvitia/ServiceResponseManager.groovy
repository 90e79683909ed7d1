/*
 * Turns the raw text returned by service status, start and stop calls into maps with err and text
 * keys. A one-character reply, after trimming, is read as a numeric code; anything longer is
 * parsed by LiteralReader, and element 2 of the result becomes the error.
 */
package calvitia

class ServiceResponseManager extends DefaultResponseManager {

    Map status(String ret) {
        def err = null
        def text = null
        if (ret) ret = ret.trim()
        // Trimming first matters, because a reply such as '0\n' becomes '0' and is read as a code.
        // A single character other than 0 or 3 leaves err empty and text null.
        if (ret?.size() == 1) {
            err = ""
            if (ret == '0') {
                text='Service Running'
            } else if (ret == '3') {
                text='Service Stopped'
            }
        } else {
            def funcReturned = new LiteralReader(ret).read()
            if (funcReturned) {
                err = funcReturned[2]
                text = ''
            } else {
                // If parsing yields nothing, the raw reply itself is reported as the error.
                err = ret
                text = ''
            }

        }
        return [err: err, text: text ]
    }

    Map start(String ret){
        def err = null
        def text = null
        if (ret) ret = ret.trim()
        if (ret?.size() == 1){
            err = ""
            if (ret == '0') {
                text='Service Started'
            } else if (ret != '0') {
                // Any other single character, such as '1', gives err 'Error starting service: 1'
                // while text stays null.
                err="Error starting service: ${ret}"
            }
        } else {
            def funcReturned = new LiteralReader(ret).read()
            err = funcReturned[2]
            text = ''
        }

        return [err: err, text: text ]
    }

    Map stop(String ret){
        def err = null
        def text = null
        if (ret) ret = ret.trim()
        if (ret?.size() == 1){
            err = ""
            if (ret == '0') {
                text='Service Halted'
            } else if (ret != '0') {
                err="Error stopping service: ${ret}"
            }
        } else {
            def funcReturned = new LiteralReader(ret).read()
            err = funcReturned[2]
            text = ''
        }

        return [err: err, text: text ]
    }

}
