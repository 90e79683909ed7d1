/**
 * The XML-RPC handler that ApiController hands each request to: as XmlrpcGrailsPlugin describes, the
 * public one-argument methods of this service are the functions a client can call.
 */
class XmlRpcService extends Xmlrpc {
    boolean transactional = false
}
