/*
 * Grails controller that lets the signed-in user browse, view, edit, delete and create ScriptsLog
 * records. The list action either fetches one page of the user's logs or, when any filter_on_*
 * flag is present, runs one query per chosen status and joins the results in a fixed order,
 * rendering a template fragment instead of the full view. The show, edit, update and delete
 * actions fetch their record through ownScriptsLog, so a record owned by someone else is reported
 * as not found. Status icons and descriptions are maps keyed by the ScriptsLog status constants.
 */
import org.grails.plugins.springsecurity.service.AuthenticateService

class ScriptsLogController {
    
    /**
     * Injected by name; userDomain() gives the current user's domain object, which list tests for
     * truthiness and ownScriptsLog reads with a null-safe id.
     */
    AuthenticateService authenticateService

    // the delete, save and update actions only
    // accept POST requests
    def allowedMethods = [delete:'POST', save:'POST', update:'POST']

    /**
     * Passing params along keeps any max, offset or filter values for list.
     */
    def index = {
            redirect(action:list,params:params)
    }

    // Define actions
    def list = {                
        if(!params.max) params.max = 10
        
        def uinfo = authenticateService.userDomain()                 
        def scriptsList = []
        
        def scriptsLogList = []          
        
        //This list will contain the prevously categorized script logs items
        def opListRunning = []
        def opListFailed = []
        def opListFinished = []        
        def opListWaiting = []
        def opListScheduled = []                              
        
        def statusImages = [:]                        
        def filtering = false
                 
        //Set small icon images to be displayed next to scripts                 
        statusImages.put(ScriptsLog.READY,createLinkTo(dir:'images',file:'skin/script_log/script_ready.gif'))
        statusImages.put(ScriptsLog.RUNNING,createLinkTo(dir:'images',file:'skin/script_log/script_running.gif'))
        statusImages.put(ScriptsLog.COMPLETED,createLinkTo(dir:'images',file:'skin/script_log/script_success.gif'))
        statusImages.put(ScriptsLog.ERROR,createLinkTo(dir:'images',file:'skin/script_log/script_failed.gif'))
        statusImages.put(ScriptsLog.SCHEDULED,createLinkTo(dir:'images',file:'skin/script_log/script_scheduled.gif'))                                     
        
        //Check if the user his logged in first
        if(uinfo){  
            
            // Each flag set runs its own query, and these queries pass neither max nor offset. For
            // example, with filter_on_failed and filter_on_running both set, two queries run, and
            // the combined list holds all failed logs and then all running ones.
            if(params.filter_on_running || params.filter_on_failed || params.filter_on_scheduled || params.filter_on_finished || params.filter_on_waiting){               
                filtering = true
                //Get the filtered list
                if(params.filter_on_running){
                    println "filter_on_running"
                    // The second map binds the named parameters, so the user and status values
                    // never enter the HQL text; the third map carries the newest-first ordering.
                    opListRunning = ScriptsLog.findAll("from ScriptsLog where user = ( :uinfo) and status = ( :status)",[uinfo:uinfo, status:ScriptsLog.RUNNING],[sort: "creationDate", order: "desc"])
                }
                if(params.filter_on_failed){
                    println "filter_on_failed"
                    opListFailed = ScriptsLog.findAll("from ScriptsLog where user = ( :uinfo) and status = ( :status)",[uinfo:uinfo, status:ScriptsLog.ERROR],[sort: "creationDate", order: "desc"])
                }
                if(params.filter_on_waiting){   
                    println "filter_on_waiting"
                    opListWaiting = ScriptsLog.findAll("from ScriptsLog where user = ( :uinfo) and status = ( :status)",[uinfo:uinfo, status:ScriptsLog.READY],[sort: "creationDate", order: "desc"])
                }
                if(params.filter_on_finished){
                    println "filter_on_finished"
                    opListFinished = ScriptsLog.findAll("from ScriptsLog where user = ( :uinfo) and status = ( :status)",[uinfo:uinfo, status:ScriptsLog.COMPLETED],[sort: "creationDate", order: "desc"])
                }
                if(params.filter_on_scheduled){
                    println "filter_on_scheduled"
                    opListScheduled = ScriptsLog.findAll("from ScriptsLog where user = ( :uinfo) and status = ( :status)",[uinfo:uinfo, status:ScriptsLog.SCHEDULED],[sort: "creationDate", order: "desc"])
                }
                
            }else if(params.search) {  
                // Setting filtering here only changes how the result is rendered: it goes out as
                // the template fragment, while the query is the same as in the plain branch below.
                filtering = true  
                // Person.get reloads the user by id, and max (10 unless given) and offset page the
                // result.
                scriptsList =  ScriptsLog.findAllByUser(Person.get(uinfo.id), [max: params.max,sort: "creationDate", order: "desc",offset: params.offset])      
            } else{                                    
                scriptsList =  ScriptsLog.findAllByUser(Person.get(uinfo.id), [max: params.max,sort: "creationDate", order: "desc",offset: params.offset])                
            }            
                         
        }
                
        //The filtered items are appended in the following order:
        //  |1 Failed|2 Waiting|3 Finished|4 Scheduled|5 Running|        
        scriptsList.addAll(opListFailed)
        scriptsList.addAll(opListWaiting)
        scriptsList.addAll(opListFinished)
        scriptsList.addAll(opListScheduled)
        scriptsList.addAll(opListRunning)    
        
        if(filtering){
            //Get script list filtered
            render template:"/templates/listScriptsLog",model:[scriptsLogList:scriptsList,statusImages:statusImages,statusDescription:generateStatusDescription()]            
        }else{            
            // Returning a map makes Grails render this action's default view with it as the model.
            return [ scriptsLogList: scriptsList, statusImages: statusImages,statusDescription:generateStatusDescription()]
        }                                                
    }

    def show = {
        def scriptsLog = ownScriptsLog( params.id )

        if(!scriptsLog) {
            // This message also appears for an id that exists but belongs to another user.
            flash.message = "ScriptsLog not found with id ${params.id}"
            redirect(action:list)
        }
        else { return [ scriptsLog : scriptsLog,statusDescription:generateStatusDescription() ] }
    }

    def delete = {
        def scriptsLog = ownScriptsLog( params.id )
        if(scriptsLog) {
            // Reached only when the record belongs to the signed-in user.
            scriptsLog.delete()
            flash.message = "ScriptsLog ${params.id} deleted"
            redirect(action:list)
        }
        else {
            flash.message = "ScriptsLog not found with id ${params.id}"
            redirect(action:list)
        }
    }

    def edit = {
        def scriptsLog = ownScriptsLog( params.id )

        if(!scriptsLog) {
            flash.message = "ScriptsLog not found with id ${params.id}"
            redirect(action:list)
        }
        else {
            return [ scriptsLog : scriptsLog ]
        }
    }

    def update = {
        def scriptsLog = ownScriptsLog( params.id )
        if(scriptsLog) {
            // Dropping both 'user' and 'user.id' means neither the nested nor the flat form of the
            // parameter can move the record to another owner.
            scriptsLog.properties = params.findAll { !(it.key in ['user', 'user.id', 'status', 'result', 'error']) }
            // hasErrors catches type-conversion errors from binding; save validates and returns a
            // falsy value on failure, which sends the user back to the edit form with the errors.
            if(!scriptsLog.hasErrors() && scriptsLog.save()) {
                flash.message = "ScriptsLog ${params.id} updated"
                redirect(action:show,id:scriptsLog.id)
            }
            else {
                render(view:'edit',model:[scriptsLog:scriptsLog])
            }
        }
        else {
            flash.message = "ScriptsLog not found with id ${params.id}"
            // The edit action then finds no record either, sets its own not-found message and
            // redirects to list.
            redirect(action:edit,id:params.id)
        }
    }

    /**
     * Binding params only pre-fills the form; nothing is saved here.
     */
    def create = {
        def scriptsLog = new ScriptsLog()
        scriptsLog.properties = params
        return ['scriptsLog':scriptsLog]
    }

    /**
     * Unlike update, this binds every request parameter into the new record.
     */
    def save = {
        def scriptsLog = new ScriptsLog(params)
        if(!scriptsLog.hasErrors() && scriptsLog.save()) {
            flash.message = "ScriptsLog ${scriptsLog.id} created"
            redirect(action:show,id:scriptsLog.id)
        }
        else {
            render(view:'create',model:[scriptsLog:scriptsLog])
        }
    }    
    
    // Only the signed-in user's own logs are found, as in the list; the job alone sets the outcome
    private ownScriptsLog(id) {
        // A missing id gives null here, so the comparison below also ends in null.
        def scriptsLog = ScriptsLog.get( id )
        // Compares owner ids null-safely: a record with no user, or one owned by someone else,
        // gives null, just like a missing record.
        scriptsLog?.user?.id == authenticateService.userDomain()?.id ? scriptsLog : null
    }

    //This map will contain descriptions for each script status
    def generateStatusDescription(){
        // A new map is built on each call, keyed by the same constants as statusImages in list.
        def statusDescription = [:]
        
        statusDescription.put(ScriptsLog.READY,"Script Ready to run")
        statusDescription.put(ScriptsLog.RUNNING,"Script Running on remote machine")
        statusDescription.put(ScriptsLog.COMPLETED,"Script completed succesfully")
        statusDescription.put(ScriptsLog.ERROR,"Error on running script. Show log for details")
        statusDescription.put(ScriptsLog.SCHEDULED,"Script Scheduled")
        
        return statusDescription
    }
    
}
