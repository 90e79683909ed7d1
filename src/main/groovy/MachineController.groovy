/*
 * Serves the pages for browsing, editing and creating machines, and queues operations to run on
 * them. The listuse and loadUserMachineOperations actions build maps from a tag to the machines or
 * operations that carry it. For an ordinary user these maps are limited to the tags reachable
 * through the user's authorities. The root user sees every tag of that type, plus an unsaved entry
 * that collects untagged items. runCommand either asks for user parameters or writes one READY
 * OperationLog per target machine, and edit prepares the pick lists whose add and remove choices
 * update applies.
 */
import org.codehaus.groovy.grails.commons.ConfigurationHolder
import org.grails.plugins.springsecurity.service.AuthenticateService

class MachineController {

    /**
     * The default action forwards to listuse, passing the incoming parameters on unchanged.
     */
    def index = { redirect(action:listuse,params:params) }
    def funcService
    /**
     * Supplies the logged-in user's domain object to listuse, loadUserMachineOperations and
     * runCommand.
     */
    AuthenticateService authenticateService

    // the delete, save and update actions only accept POST requests
    def allowedMethods = [delete:'POST', save:'POST', update:'POST']

    /**
     * When no max is given the page size defaults to 10, and the whole params map, including any
     * offset or sort keys, goes straight to Machine.list.
     */
    def list = {
        if(!params.max) params.max = 10
        [ machineList: Machine.list( params ) ]
    }

    /**
     * Builds the home page model, where a tag appears in the tree only if at least one machine
     * carries it; with no logged-in user the tree stays empty.
     */
    def listuse = {
        // create a machineList map to use machine and tags toghether
        def machineList = [:]

        def uinfo = authenticateService.userDomain()
        session.setAttribute('loggedUser', uinfo)
        if(uinfo && uinfo.username != Person.ROOT_USER){
            // Each authority is reloaded through Authority.get so its tags can be read, and a tag
            // already mapped by an earlier authority is skipped, so a shared tag is scanned once.
            uinfo.authorities?.each { a->
                Authority.get(a.id)?.tags?.each { tag->
                    if(!machineList[tag]){
                        def tmpList = []
                        // Tags of any other type are ignored here.
                        if(tag?.type == Tag.MACHINE_TAG){
                            // Every machine is loaded for each tag and filtered in memory, so the
                            // work grows with the number of tags times the number of machines.
                            Machine.findAll().each { mach ->
                                if(tag in mach.tags){
                                    tmpList.add(mach)
                                }
                            }
                            if(tmpList.size() > 0){
                                machineList.put(tag, tmpList)
                            }
                        }
                    }
                }
            }
        }else if(uinfo && uinfo.username == Person.ROOT_USER){
            // Root sees all machine tags, in the order findAllByType returns them.
            Tag.findAllByType(Tag.MACHINE_TAG).each { tagObj ->
                def tmpList = []
                Machine.findAll().each { machineObj ->
                    if(tagObj in machineObj.tags){
                        tmpList.add(machineObj)
                    }
                }
                if(tmpList.size() > 0){
                    machineList.put(tagObj,tmpList)
                }
            }
            //add untagged machines if user has ROOT_USER authority
            def tmpList = []
            // A machine counts as untagged when its tags collection is null or empty.
            Machine.findAll().each { machineObj ->
                if(!machineObj.tags){
                    tmpList.add(machineObj)
                }
            }
            if(tmpList.size() > 0){
                //untagged machines has tag id -1 just to identify them. Tag with this id does not connected to DB
                machineList.put(new Tag(id:-1, name:'Untagged Machine'),tmpList)
            }

        }
        
        def operationLogList = OperationLog.findAllByUser(uinfo,[sort:'creationDate',order:'desc', max:5, offset:0])

        def statusImages = [:]
        
        statusImages.put(OperationLog.READY, createLinkTo(dir:'images',file:'skin/operation_log/homepage_ready.gif'))
        statusImages.put(OperationLog.RUNNING, createLinkTo(dir:'images',file:'skin/operation_log/homepage_running.gif'))
        statusImages.put(OperationLog.COMPLETED, createLinkTo(dir:'images',file:'skin/operation_log/homepage_success.gif'))
        statusImages.put(OperationLog.ERROR, createLinkTo(dir:'images',file:'skin/operation_log/homepage_failed.gif'))
        statusImages.put(OperationLog.SCHEDULED, createLinkTo(dir:'images',file:'skin/operation_log/homepage_scheduled.gif'))

        return [machineTree:machineList, operationLogList:operationLogList, statusImages:statusImages, statusDescription: generateStatusDescription()]
    }

    /**
     * An unknown id sets a flash message and redirects to list instead of rendering the show view.
     */
    def show = {
        def machine = Machine.get( params.id )
        if(!machine) {
            flash.message = "Machine not found with id ${params.id}"
            redirect(action:list)
        }
        else { return [ machine : machine ] }
    }

    /**
     * Every path ends with a redirect to list, and the flash text depends on the value returned by
     * machine.delete().
     */
    def delete = {

        //TODO: verify if machine is hosted and block if is a host of VM

        def machine = Machine.get( params.id )
        if(machine) {
            def deleted = machine.delete()
            if(!deleted)
                flash.message = "Machine ${params.id} deleted"
            else
                flash.message = "Machine ${params.id} could not be deleted"
            redirect(action:list)
        }
        else {
            flash.message = "Machine not found with id ${params.id}"
            redirect(action:list)
        }
    }

    /**
     * Builds the edit form with two pick lists: machine tags not yet assigned to this machine, and
     * machines that are not already its hosts, sorted by name and by hostName.
     */
    def edit = {
        def machine = Machine.get( params.id )

        if(!machine) {
            flash.message = "Machine not found with id ${params.id}"
            redirect(action:list)
        }
        else {
            def tagsList = []
            def machineList = []
            // The not-in query runs only when the machine has tags, so its id list is never empty;
            // otherwise every machine tag is offered.
            if(machine.tags){
                tagsList = Tag.findAll("from Tag where id not in( :ids ) and type = :type",
                                      [ids: machine.tags.collect{it.id},type:Tag.MACHINE_TAG],
                                      [sort:"name", order:"asc"])
            } else {
                tagsList = Tag.findAllByType(Tag.MACHINE_TAG, [sort:"name", order:"asc"])
            }
            if(machine.hostMachines){

                def tmpList = []
                tmpList.addAll(machine.hostMachines)
                // The machine itself joins the excluded ids so it is never offered as its own
                // host; for example, machine 7 with hosts 3 and 5 excludes ids 3, 5 and 7.
                tmpList.add(machine)

                machineList = Machine.findAll("from Machine where id not in( :ids )",
                                      [ids: tmpList.collect{it.id}],
                                      [sort:"hostName", order:"asc"])
            } else {
                // With no hosts only the machine itself is excluded, which still keeps the id list
                // non-empty.
                def tmpList = [machine]
                machineList = Machine.findAll("from Machine where id not in (:ids)",
                                       [ids: tmpList.collect{it.id}],
                                       [sort:"hostName", order:"asc"])

            }

            return [machine:machine, tagsList: tagsList, machineList:machineList]
        }
    }

    def update = {
        def machine = Machine.get( params.id )
        if(machine) {

            // Binds the request parameters onto the machine before the tag and host lists are
            // applied.
            machine.properties = params

            // parseList yields a map whose ADD_KEY and REMOVE_KEY entries hold ids; each guard
            // skips an entry that is absent or empty.
            def assTags = util.AssignListSplitter.parseList(params.tagsList)

            // Each id is resolved through Tag.get before it is added or removed.
            if(assTags[util.AssignListSplitter.ADD_KEY]) assTags[util.AssignListSplitter.ADD_KEY].each { machine.addToTags(Tag.get(it)) }
            if(assTags[util.AssignListSplitter.REMOVE_KEY]) assTags[util.AssignListSplitter.REMOVE_KEY].each { machine.removeFromTags(Tag.get(it)) }

            def assMachine = util.AssignListSplitter.parseList(params.machinesList)

            // Host machines change the same way, with each id resolved through Machine.get.
            if(assMachine[util.AssignListSplitter.ADD_KEY]) assMachine[util.AssignListSplitter.ADD_KEY].each { machine.addToHostMachines(Machine.get(it)) }
            if(assMachine[util.AssignListSplitter.REMOVE_KEY]) assMachine[util.AssignListSplitter.REMOVE_KEY].each { machine.removeFromHostMachines(Machine.get(it)) }

            // On failure, edit is rendered again with only the machine in the model, so the
            // tagsList and machineList built by edit are not passed.
            if(!machine.hasErrors() && machine.save()) {
                redirect(action:show,id:machine.id)
            }
            else {
                render(view:'edit',model:[machine:machine])
            }
        }
        else {
            flash.message = "Machine not found with id ${params.id}"
            // Going back to edit with the same id lets edit report the missing machine again and
            // redirect to list.
            redirect(action:edit,id:params.id)
        }
    }

    /**
     * Binds request values onto a new unsaved machine to prefill the create form; nothing is
     * persisted here.
     */
    def create = {
        def machine = new Machine()
        machine.properties = params
        return ['machine':machine]
    }

    def save = {
        def machine = new Machine(params)
        if(!machine.hasErrors() && machine.save()) {
            // The id shown in the message is available only because save has just assigned it.
            flash.message = "Machine ${machine.id} created"
            redirect(action:show,id:machine.id)
        }
        else {
            render(view:'create',model:[machine:machine])
        }
    }

    /**
     * Delegates to funcService and always replies with the same plain text.
     */
    def reloadCerts = {
        funcService.reloadCerts()
        render('Check for new machines!')
    }

    /**
     * Renders the operation tree template: operations grouped by operation tag under the same user
     * and root rules as listuse, plus a preview of the machines an operation would target.
     */
    def loadUserMachineOperations = {
        def operationsList = [:]
        def uinfo = authenticateService.userDomain()
        if(uinfo && uinfo.username != Person.ROOT_USER){
            uinfo.authorities?.each { a->
                Authority.get(a.id)?.tags?.each { tag->
                    if(!operationsList[tag]){
                        def tmpList = []
                        // Only operation tags are used here; machine tags are skipped.
                        if(tag?.type == Tag.OPERATION_TAG){
                            Operation.findAll().each { oper ->
                                if(tag in oper.tags){
                                    tmpList.add(oper)
                                }
                            }
                            if(tmpList?.size() > 0){
                                operationsList.put(tag, tmpList)
                            }
                        }
                    }
                }
            }
        }else if(uinfo && uinfo.username == Person.ROOT_USER){
            Tag.findAllByType(Tag.OPERATION_TAG).each { tagObj ->
                def tmpList = []
                Operation.findAll().each { operationObj ->
                    if(tagObj in operationObj.tags){
                        tmpList.add(operationObj)
                    }
                }
                if(tmpList?.size() > 0){
                    operationsList.put(tagObj,tmpList)
                }
            }
            //add untagged operations if user has ROOT_USER authority
            def tmpList = []
            Operation.findAll().each { operationObj ->
                if(!operationObj.tags){
                    tmpList.add(operationObj)
                }
            }
            if(tmpList.size() > 0){
                //untagged operation has tag id -1 just to identify them. Tag with this id does not connected to DB
                operationsList.put(new Tag(id:-1, name:'Untagged Operations'),tmpList)
            }
        }

        def machineList = []
        def selectedTag = null
        def showVirtController = false

        if(params?.id){
            // With a machine id the preview holds just that machine, and the virtualization
            // controls are shown only when its type is Machine.HOST.
            def selectedMachine = Machine.get(params?.id)
            if(selectedMachine?.type == Machine.HOST){
                showVirtController = true
            }
            machineList.add(selectedMachine)
        } else {
            // Otherwise the preview holds at most ten machines carrying the tag given by tagId;
            // once the counter reaches zero no more machines are added, but the loop still visits
            // every machine.
            selectedTag = Tag.get(params.tagId)
            def machinePreviewCount = 10
            Machine.findAll().each { machineObj ->
                if(machinePreviewCount > 0 && selectedTag in machineObj.tags){
                    machinePreviewCount--
                    machineList.add(machineObj)
                }
            }
        }

        render (template:'/templates/operationTree', model:[
            panelTitle:"Titolo",
            data:operationsList,
            machineId:params.id,
            tagId:params.tagId,
            virtController:showVirtController,
            selectedTag:selectedTag,
            machineListPreview:machineList
        ])
    }

    /**
     * Runs in two steps: the first call for an operation that has user parameters renders the
     * parameter form, while a call with paramPosted set, or for an operation without parameters,
     * queues one OperationLog per target machine.
     */
    def runCommand = {
        def denied_chars = ConfigurationHolder.config.validator.characters.denied.split() as List
        def opToRun = Operation.get(params.id)
        def validationErrors = false

        if(opToRun.userParameters?.size() > 0 && (params.paramPosted == null || !params.paramPosted) && !params.validationErrors){
            render (template:'/templates/userParametersRequest', model:[userParameters:opToRun.userParameters, operationId:params.id, machineId:params.machineId, tagId: params.tagId])
        }else {
            // A machineId takes priority over a tagId; when neither is given the list stays empty,
            // nothing is saved, and the queued template is still rendered.
            def machineList =[]
            if(params.machineId){
                machineList= [Machine.get(params.machineId)]
            }else if(params.tagId){
                def selectedTag = Tag.get(params.tagId)
                Machine.findAll().each { machineObj ->
                    if(selectedTag in machineObj.tags){
                        machineList.add(machineObj)
                    }
                }
            }

            def uinfo = authenticateService.userDomain()
            if(uinfo){
                machineList?.each { machine ->
                    def operationLog = new OperationLog(operation:opToRun,
                                                        machine:machine,
                                                        user:Person.get(uinfo.id),
                                                        creationDate:new Date(),
                                                        status: OperationLog.READY)

                    // The parameter values are written as a map literal string, so param_a=x and
                    // param_b=y give ['param_a':'x','param_b':'y'], in key-set order, with
                    // backslashes and single quotes in keys escaped.
                    if(params.paramPosted){
                        def paramsValue = '['
                        params.keySet()?.each {
                            if(it?.contains('param_')){
                                // The ternary puts a comma before every entry except the first.
                                paramsValue += "${paramsValue == '[' ? '' : ','}'${it.replace('\\', '\\\\').replace("'", "\\'")}':'${params[it]}'"
                                // For a single-valued parameter, each iterates the string one
                                // character at a time, so every character is checked against the
                                // denied list.
                                params[it].each { value ->
                                    if(value in denied_chars){
                                        validationErrors=true
                                    }
                                }
                            }
                        }
                        paramsValue += ']'
                        operationLog.userParametersValue = paramsValue
                    }
                    // The check depends only on the request, so a forbidden character found while
                    // handling the first machine stops the save for every machine.
                    if(!validationErrors){
                        operationLog.save()
                    }//if no validations errors
                }
                if(validationErrors){
                    flash.message = 'Inserted parameters contains forbidden characters.'
                    // The form is shown again with validationErrors set, keeping the same
                    // operation, machine and tag ids.
                    render (template:'/templates/userParametersRequest', model:[userParameters:opToRun.userParameters, operationId:params.id, machineId:params.machineId, tagId: params.tagId,validationErrors:validationErrors])
                } else {

                    render (template:'/templates/operationQueued')
                }
            }else{
                // Without a logged-in user nothing is saved and no template is rendered.
                println "ERROR!!!"
            }
        }//end else if has parameters
    }

    /**
     * Maps each OperationLog status to the text that listuse passes with statusImages; both use
     * the same status keys, so the view can pair each image with its description.
     */
    def generateStatusDescription(){
        def statusDescription = [:]
        statusDescription.put(OperationLog.READY, 'Operation Ready to run')
        statusDescription.put(OperationLog.RUNNING, 'Operation Running on remote machine')
        statusDescription.put(OperationLog.COMPLETED, 'Operation completed succesfully')
        statusDescription.put(OperationLog.ERROR, 'Error on running operation. Show log for details')
        statusDescription.put(OperationLog.SCHEDULED, 'Operation Scheduled')

        return statusDescription
    }
}
