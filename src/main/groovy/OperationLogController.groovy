/*
 * Serves a signed-in user's operation logs as list, show, update and delete pages. The list action
 * builds maps from each status to an icon link and to a description. When any filter flag is set,
 * it runs one query per flagged status and renders a template fragment. Otherwise it pages through
 * the user's logs and returns a model for the full view. The show, update and delete actions load
 * logs through ownOperationLog, which hides logs that belong to other users.
 */
import org.grails.plugins.springsecurity.service.AuthenticateService

class OperationLogController {
	/**
	 * Its userDomain() gives the signed-in user that list and ownOperationLog match logs against.
	 */
	AuthenticateService authenticateService

	def index = {
		redirect(action:list,params:params)
	}

	// the delete, save and update actions only
	// accept POST requests
	def allowedMethods = [delete:'POST', save:'POST', update:'POST']

	/**
	 * When the request has no max, params.max is set to 10; only the paged queries in the search
	 * and default branches use it.
	 */
	def list = {
		if(!params.max) params.max = 10

        def uinfo= authenticateService.userDomain()
        def opList
        opList=[]

		def opListRunning
		def opListFailed
		opListRunning=[]
		opListFailed=[]
		def opListFinished
        def opListWaiting
        def opListScheduled
		opListFinished=[]
		opListWaiting=[]
		opListScheduled=[]

        def statusImages=[:]
        def filtering=false
        statusImages.put(OperationLog.READY,createLinkTo(dir:'images',file:'skin/operation_log/operation-ready.gif'))
        statusImages.put(OperationLog.RUNNING,createLinkTo(dir:'images',file:'skin/operation_log/operation-running.gif'))
        statusImages.put(OperationLog.COMPLETED,createLinkTo(dir:'images',file:'skin/operation_log/operation-success.gif'))
        statusImages.put(OperationLog.ERROR,createLinkTo(dir:'images',file:'skin/operation_log/operation-failed.gif'))
        statusImages.put(OperationLog.SCHEDULED,createLinkTo(dir:'images',file:'skin/operation_log/operation-scheduled.gif'))


		if(uinfo){

            // Each flagged status gets its own query, unpaged and sorted newest first, while
            // statuses without a flag keep their empty list. For example, filter_on_running plus
            // filter_on_failed gives two queries. With no signed-in user, every list stays empty.
            if (params.filter_on_running || params.filter_on_failed ||
            params.filter_on_scheduled || params.filter_on_finished || params.filter_on_waiting ){

				filtering=true

				if(params.filter_on_running){

					println("filter_on_running")

                    opListRunning= OperationLog.findAll(
                                'from OperationLog where user = ( :uinfo) and status = ( :status)',
                                [uinfo:uinfo, status:OperationLog.RUNNING],
                                [sort:'creationDate',order:'desc'])

				}


				if(params.filter_on_failed){
					println("filter_on_failed")
                    opListFailed = OperationLog.findAll('from OperationLog where user = ( :uinfo) and status = ( :status)',[uinfo:uinfo,status:OperationLog.ERROR],[sort:'creationDate',order:'desc'])

				}

				if(params.filter_on_waiting){
					println("filter_on_waiting")
                    opListWaiting = OperationLog.findAll('from OperationLog where user = ( :uinfo) and status = ( :status)',[uinfo:uinfo,status:OperationLog.READY],[sort:'creationDate',order:'desc'])

				}

				if(params.filter_on_finished){
					println("filter_on_finished")
                    opListFinished = OperationLog.findAll('from OperationLog where user = ( :uinfo) and status = ( :status)',[uinfo:uinfo,status:OperationLog.COMPLETED],[sort:'creationDate',order:'desc'])

				}

				if(params.filter_on_scheduled){
					println("filter_on_scheduled")
                    opListScheduled = OperationLog.findAll('from OperationLog where user = ( :uinfo) and status = ( :status)',[uinfo:uinfo,status:OperationLog.SCHEDULED],[sort:'creationDate',order:'desc'])

				}

			}else if (params.search){
				// This runs the same paged query as the default branch, but setting filtering
				// sends the result out as a fragment instead of the full page.
				filtering=true
                // The offset comes from the request for paging, and the user is fetched again as a
                // Person by id.
                opList=OperationLog.findAllByUser(Person.get(uinfo.id),[max:params.max,sort:'creationDate',order:'desc', offset:params.offset])
			}else{
				opList=OperationLog.findAllByUser(Person.get(uinfo.id),[max:params.max,sort:'creationDate',order:'desc', offset:params.offset])
			}
		}

        opList.addAll(opListFailed)
		opList.addAll(opListWaiting)
		opList.addAll(opListFinished)
		opList.addAll(opListScheduled)
		opList.addAll(opListRunning)

		if (filtering ){
            // Filtered groups are joined in the order failed, waiting, finished, scheduled,
            // running, each still newest first, and are rendered as a template with no surrounding
            // page.
            render (template:"/templates/listOperationLog", model:[operationLogList:opList,statusImages:statusImages,statusDescription:generateStatusDescription()])
			return null
		}else{
            // An unfiltered list returns this model to the default list view.
            [operationLogList:opList,statusImages:statusImages,statusDescription:generateStatusDescription()]
		}
			
	}

	/**
	 * A log owned by someone else gives the same not-found message as an id that does not exist.
	 */
	def show = {
		def operationLog = ownOperationLog( params.id )

		if(!operationLog) {
			flash.message = "OperationLog not found with id ${params.id}"
			redirect(action:list)
		}
		else { return [ operationLog : operationLog ,statusDescription: generateStatusDescription() ] }
	}

	/**
	 * allowedMethods limits this action to POST, and the ownership check keeps it to the user's
	 * own logs.
	 */
	def delete = {
		def operationLog = ownOperationLog( params.id )
		if(operationLog) {
			operationLog.delete()
			flash.message = "OperationLog ${params.id} deleted"
			redirect(action:list)
		}
		else {
			flash.message = "OperationLog not found with id ${params.id}"
			redirect(action:list)
		}
	}

	def edit = {
		redirect( action:list )
		def operationLog = OperationLog.get( params.id )

		if(!operationLog) {
			flash.message = "OperationLog not found with id ${params.id}"
			redirect(action:list)
		}
		else {
			return [ operationLog : operationLog ]
		}
	}

	def update = {
		def operationLog = ownOperationLog( params.id )
		if(operationLog) {
			// Keys that name the owner or outcome are dropped before binding, so only the
			// remaining fields can change.
			operationLog.properties = params.findAll { !(it.key in ['user', 'user.id', 'status', 'result', 'error']) }
			// save() validates and returns null on failure, and the edit view is then rendered
			// again with the bound values and their errors.
			if(!operationLog.hasErrors() && operationLog.save()) {
				flash.message = "OperationLog ${params.id} updated"
				redirect(action:show,id:operationLog.id)
			}
			else {
				render(view:'edit',model:[operationLog:operationLog])
			}
		}
		else {
			flash.message = "OperationLog not found with id ${params.id}"
			redirect(action:edit,id:params.id)
		}
	}

	/**
	 * Binds the request parameters to an unsaved log so the create form opens with those values
	 * filled in.
	 */
	def create = {
		def operationLog = new OperationLog()
		operationLog.properties = params
		return ['operationLog':operationLog]
	}

	def save = {
		def operationLog = new OperationLog(params)
		if(!operationLog.hasErrors() && operationLog.save()) {
			flash.message = "OperationLog ${operationLog.id} created"
			redirect(action:show,id:operationLog.id)
		}
		else {
			render(view:'create',model:[operationLog:operationLog])
		}
	}

    // Only the signed-in user's own logs are found, as in the list; the job alone sets the outcome
    private ownOperationLog(id) {
        def operationLog = OperationLog.get( id )
        // The log is returned only when its user's id equals the signed-in user's id; a missing
        // log yields null through safe navigation.
        operationLog?.user?.id == authenticateService.userDomain()?.id ? operationLog : null
    }

    /**
     * Each call builds a fresh map keyed by the same status constants that list uses for its
     * icons.
     */
    def generateStatusDescription() {
        def statusDescription=[:]
        statusDescription.put(OperationLog.READY,'Operation Ready to run')
        statusDescription.put(OperationLog.RUNNING,'Operation Running on remote machine')
        statusDescription.put(OperationLog.COMPLETED,'Operation completed succesfully')
        statusDescription.put(OperationLog.ERROR,'Error on running operation. Show log for details')
        statusDescription.put(OperationLog.SCHEDULED,'Operation Scheduled')

        return statusDescription
    }
	
}
