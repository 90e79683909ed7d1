/**
 * Serves list, show, create, edit, update, save and delete actions for Operation records, plus
 * small actions that re-render form fragments. Actions that look up a record by params.id redirect
 * with a flash message when none is found. The edit action builds the tag and module-function
 * choices for its form. Update copies the request fields onto the operation, applies tag additions
 * and removals, and rewrites existing user parameters from form fields keyed by their id.
 * addParam, removeParam and selectModuleFunctions each render a template.
 */
class OperationController {
    def index = {
        redirect(action:list,params:params)
    }
	
	def allowedMethods = [delete:'POST', save:'POST', update:'POST']

    // the delete, save and update actions only accept POST requests
	
	
    def list = {
		if(!params.max) params.max = 10
        [ operationList: Operation.list( params ) ]
    }
	
	

    def show = {
		def operation = Operation.get( params.id )
		
		if(!operation) {
			flash.message = "Operation not found with id ${params.id}"
			redirect(action:list)
		}
		else { return [ operation : operation ] }
    }
	
	def delete = {
        def operation = Operation.get( params.id )
        if(operation) {
            operation.delete()
            flash.message = "Operation ${params.id} deleted"
            redirect(action:list)
        }
        else {
            flash.message = "Operation not found with id ${params.id}"
            redirect(action:list)
        }
    }
	
	def edit = {
		def operation = Operation.get( params.id )

		if(!operation) {
			flash.message = "Operation not found with id ${params.id}"
			redirect(action:list)
		}
		else {
			def tagsList = []
			
			if(operation.tags)
			{
				// Offers only operation-type tags that are not already on the operation, sorted by
				// name; when the operation has no tags, every operation-type tag is offered.
				tagsList = Tag.findAll("from Tag where id not in( :ids ) and type = ( :type )",["ids" : operation.tags.collect{it.id},"type":Tag.OPERATION_TAG],[sort:'name',order:'asc'])
			} else {
				tagsList = Tag.findAllByType(Tag.OPERATION_TAG,[sort:'name',order:'asc'])
			}
			
			def moduleFunctionList = []
			
			// With no module the function list stays empty.
			if(operation?.module)
				moduleFunctionList = util.FunctionList.generate(operation?.module?.function)
			
			return [ operation : operation, tagsList : tagsList, moduleFunctionList: moduleFunctionList ]			
		}
	}
	
	def update = {
		def operation = Operation.get( params.id )
        if(operation) {
            operation.properties = params
			
			// parseList splits the submitted tagsList into lists of tag ids to add and to remove;
			// each id is loaded with Tag.get before being attached or detached.
			def assTags = util.AssignListSplitter.parseList(params.tagsList)
			if(assTags[util.AssignListSplitter.ADD_KEY]) assTags[util.AssignListSplitter.ADD_KEY].each{operation.addToTags(Tag.get(it))}
			if(assTags[util.AssignListSplitter.REMOVE_KEY]) assTags[util.AssignListSplitter.REMOVE_KEY].each{operation.removeFromTags(Tag.get(it))}
			
			def assUserParameters = []
			params.keySet()?.each(){
				
				if(it?.contains('userParamsName')) {
					// A key such as userParamsName_5 yields "5", which is compared as a string
					// against existing parameter ids. The matching description and value type
					// fields are read with the same suffix. Ids with no matching parameter are
					// ignored, so no new parameters are created here.
					def current_id = it-'userParamsName_'
					def tmp = operation.userParameters?.find { up -> up.id?.toString() == current_id }
					if(tmp) {
						tmp.name = params["userParamsName_${current_id}"]
						tmp.description = params["userParamsDescription_${current_id}"]
						tmp.valueType = params["userParamsValueType_${current_id}"]
						tmp.save()
					}
				}	
					
				}			
			
			// hasErrors is checked first so that binding errors from copying params keep the user
			// on the edit view.
			if(!operation.hasErrors() && operation.save()) {
                flash.message = "Operation ${params.id} updated"
                redirect(action:show,id:operation.id)
            }
            else {
                render(view:'edit',model:[operation:operation])
            }
        }
        else {
            flash.message = "Operation not found with id ${params.id}"
            // Goes to edit, whose own lookup fails and then redirects to list.
            redirect(action:edit,id:params.id)
        }
	}

    def create = {
        def operation = new Operation()
        operation.properties = params
        return ['operation':operation]
    }

    def save = {
        def operation = new Operation(params)
        if(!operation.hasErrors() && operation.save()) {
            flash.message = "Operation ${operation.id} created"
			// Only a calledFrom value of exactly "create" leads to the edit page; any other value,
			// or none, leads to show.
			if(params.calledFrom?.equals("create")){
            redirect(action:edit,id:operation.id)
			}else{
			redirect(action:show,id:operation.id)
			}
        }
        else {
            render(view:'create',model:[operation:operation])
        }
    }
	
	/**
	 * The placeholder parameter is flushed so the fresh Operation.get below returns it in the
	 * rendered list.
	 */
	def addParam = {
		Operation workingOperation = Operation.get(params.id)
		
		workingOperation.addToUserParameters(new UserParameter([name: "Example Name", valueType: UserParameter.TEXT, description: "Example Desc"]))
		workingOperation.save(flush: true)
		
		return render( template : '/templates/userParamsEdit', model : [userParametersList: Operation.get(params.id)?.userParameters, operationId:params.id])

	}
	
	
	/**
	 * The operation comes from operationId, while id names the UserParameter to remove.
	 */
	def removeParam = {
	
		Operation workingOperation = Operation.get(params.operationId)
		
		workingOperation.removeFromUserParameters(UserParameter.get(params.id))
		workingOperation.save()
		
		return render( template : '/templates/userParamsEdit', model : [userParametersList: workingOperation.userParameters, operationId: params.operationId])
		
	}
	
	def selectModuleFunctions = {
			def moduleFunctionList = []
			
			// params?.selectedModule assumed to be an id 
			if(params?.selectedModule && !params?.selectedModule?.equals('null'))
			{
				def moduleSelected = Module.get(params.selectedModule)
				moduleFunctionList = util.FunctionList.generate(moduleSelected?.function)
			}
		
			return render(template:'/templates/moduleFunctionSelect',model:[moduleFunctionList:moduleFunctionList])
	}
}
