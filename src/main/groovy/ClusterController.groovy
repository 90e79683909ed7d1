/**
 * Grails-style controller for Cluster records. `list` pages them; `show`, `edit` and `delete` look
 * one up by `params.id`, and if it is missing they redirect to `list` with a flash message.
 * `create`, `save` and `update` build a record and persist it. `edit` offers only machines not yet
 * in the cluster's nodes. `update` applies add and remove id lists parsed from `params.nodesList`
 * before it validates and saves.
 */
class ClusterController
{
  def index = {
    redirect(action: list, params: params)
  }

  // the delete, save and update actions only accept POST requests
  def allowedMethods = [delete: 'POST', save: 'POST', update: 'POST']

  def list = {
    if (!params.max) params.max = 10
    [ clusterList: Cluster.list(params) ]
  }

  def show = {
    def cluster = Cluster.get(params.id)
    if (!cluster) {
      flash.message = "Cluster not found with id ${params.id}"
      redirect(action: list)
    }
    else {
      [cluster: cluster]
    }
  }

  def delete = {
    def cluster = Cluster.get(params.id)
    if (cluster) {
      cluster.delete()
      flash.message = "Cluster ${params.id} deleted"
      redirect(action: list)
    }
    else {
      flash.message = "Cluster not found with id ${params.id}"
      redirect(action: list)
    }
  }

  def edit = {
    def cluster = Cluster.get(params.id)
    if (!cluster) {
      flash.message = "Cluster not found with id ${params.id}"
      redirect(action: list)
    }
    else {
      def machineList = []
      // A cluster with no nodes is offered every machine; otherwise the query leaves out machines
      // whose ids are already in `nodes`.
      if ( !cluster.nodes )
        machineList = Machine.findAll()
      else
        machineList = Machine.findAll("from Machine where id not in( :ids )", [ids: cluster.nodes?.collect{it.id}] )

      return [ cluster: cluster, nodesList: machineList ]
    }
  }

  def update = {
    def cluster = Cluster.get(params.id)
    if (cluster) {
      cluster.properties = params
      // `parseList` yields a map whose `ADD_KEY` and `REMOVE_KEY` entries hold machine ids, each
      // resolved through `Machine.get`.
      def assNodes = util.AssignListSplitter.parseList( params.nodesList )

      if ( assNodes[util.AssignListSplitter.ADD_KEY] )
        assNodes[util.AssignListSplitter.ADD_KEY].each { cluster.addToNodes( Machine.get( it ) ) }

      if ( assNodes[util.AssignListSplitter.REMOVE_KEY] )
        assNodes[util.AssignListSplitter.REMOVE_KEY].each { cluster.removeFromNodes( Machine.get( it ) ) }

      // `hasErrors` catches binding errors from the `properties` assignment before `save` runs its
      // own validation.
      if (!cluster.hasErrors() && cluster.save()) {
        flash.message = "Cluster ${params.id} updated"
        redirect(action: show, id: cluster.id)
      }
      else {
        render(view: 'edit', model: [cluster: cluster])
      }
    }
    else {
      flash.message = "Cluster not found with id ${params.id}"
      // `edit` again fails to find the cluster, so the user ends up on `list`.
      redirect(action: edit, id: params.id)
    }
  }

  def create = {
    def cluster = new Cluster()
    cluster.properties = params
    return [ cluster: cluster, nodesList: Machine.findAll() ]
  }

  def save = {
    def cluster = new Cluster(params)
    if (!cluster.hasErrors() && cluster.save()) {
      flash.message = "Cluster ${cluster.id} created"

      // Safe navigation sends a request with no `calledFrom` to `show`.
      if ( params.calledFrom?.equals('create') )
        redirect(action: edit, id: cluster.id, nodesList: Machine.findAll())
      else
        redirect(action: show, id: cluster.id)
    }
    else {
      render(view: 'create', model: [cluster: cluster])
    }
  }
}
