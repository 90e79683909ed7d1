/**
 * Domain class for a named cluster of Machine nodes, limited to type RH-CLUSTER, that can list its
 * nodes.
 */
class Cluster {
	static hasMany = [nodes : Machine] //Nodes of the cluster
	
	String name //Name of the cluster
	String type = "RH-CLUSTER" //Type of cluster, we provide only supports for RH-CLUSTER atm

	static constraints = {
		name (blank: false)
		type (inList: ['RH-CLUSTER'])
	}
	
	String toString(){
		return "${name}"
	}

	def showNodes() {
		def nodesList = ""
			
		// With nodes null the result stays empty; otherwise every entry, the last included, ends
		// in a comma.
		this.nodes?.each{
			nodesList = nodesList + "${it},"
		}
	
		return nodesList
	}
}
