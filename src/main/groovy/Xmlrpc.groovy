import groovy.net.xmlrpc.XMLRPCMessageProcessor

class Xmlrpc {

    static final String xmlDeclaration = '<?xml version="1.0" encoding="ISO-8859-1"?>\n'

    def service(request, response) {
    def inStream = request.inputStream

    def requestParser = new XMLRPCMessageProcessor()
    requestParser.parseMessage(inStream)
    def methodName = requestParser.getMethodname()
    def params = requestParser.getParams()

    // First try the method we got, in order to look if we
    // can handle it.
    def method
    def field
    def result
    try {
	method = this.class.getMethod(methodName, [Object] as Class[])
    }
    catch (NoSuchMethodException nsme1) {
	// Now, if no such method was found find out if the controller
	// is able to map the method to some other method.
	def mapping
	try {
	    mapping = getProperty("mapping")
	}
	catch (MissingPropertyException mpe) {
	    def message = "No method for service: "+ methodName
	    error(0, message, response)
	    return null
	}
	// If the mapping property is found then check it for the
	// given method
	def newName = mapping[methodName]
	if(!newName) {
	    def message = "No method for service: "+ methodName
	    error(0, message, response)
	    return null
	}
	else {
	    try {
		method = this.class.getMethod(newName, [Object] as Class[])
	    }
	    catch (NoSuchMethodException nsmee2) {
		def message = "No method for service: "+ newName
		error(0, message, response)
		return null
	    }
	}
    }
    // Now execute the found method
    try {
	result = method.invoke(this, params)
	success(result, response)
	return result
    }
    catch(Exception e) {
	error(0, (e instanceof java.lang.reflect.InvocationTargetException ? e.targetException : e).message, response)
	return null
    }
    }

private def success(obj, response)
{
	def answer =
		XMLRPCMessageProcessor
		.emitResult(new StringBuffer(xmlDeclaration), obj)
		.toString()
		.getBytes("ISO-8859-1")
	response.contentLength = answer.length
	return response.outputStream.write(answer)
}

private def error(codeValue, obj, response)
{
	def answer =
		XMLRPCMessageProcessor
		.emitError(new StringBuffer(xmlDeclaration), codeValue, obj)
		.toString()
		.getBytes("ISO-8859-1")
	response.contentLength = answer.length
	return response.outputStream.write(answer)
}
}
