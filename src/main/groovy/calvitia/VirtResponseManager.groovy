/*
 * Turns replies from virtualization calls into err/text maps: list_vms passes any non-empty reply
 * through as text, and info parses the reply.
 */
package calvitia

class VirtResponseManager extends DefaultResponseManager {

    Map list_vms(String ret){
        def err = null
        def text = null
        if (ret){
            err = ''
            text = ret
        }else{
            err = "Error on virt calling"
            text = ''
        }
        return [err: err, text: text ]

    }

    Map info(String ret){
        println("Returned Text: ${ret}")
        // Braces become brackets, so a reply such as {a:1} reaches LiteralReader as [a:1].
        ret = ret?.replace("{","[")
        ret = ret?.replace("}","]")
        def funcReturned = new LiteralReader(ret).read()
        def err = ''
        if (!funcReturned) {
            err = "Remote Error"
        }
        return [err: err, text: funcReturned ]
    }
}
