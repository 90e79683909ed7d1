/**
 * Exposes an xmlrpc action that passes the raw request and response to xmlRpcService.
 */
class ApiController {

	def xmlRpcService

	def xmlrpc = { xmlRpcService.service(request, response) }
}
