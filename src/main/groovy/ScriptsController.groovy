/*
 * Serves web actions for Scripts records: standard paging, show, create, edit, update and delete,
 * plus a tag-grouped tree view, a run request and an import from scriptsService. The tree view and
 * the run request both read the logged-in user's authorities and collect the tags attached to
 * them. The root user instead sees every script-type tag, plus a group for scripts with no tags. A
 * run request does not execute anything here; it only saves a ScriptsLog entry with status READY.
 */
import org.grails.plugins.springsecurity.service.AuthenticateService
import util.UserTag

class ScriptsController {

	def scriptsService
	
	def index = { redirect(action:list,params:params) }
	
	AuthenticateService authenticateService

	// the delete, save and update actions only accept POST requests
	def allowedMethods = [delete:'POST', save:'POST', update:'POST']

    /**
     * The page size defaults to 10 only when no max is given; any other paging or sort params go
     * straight to Scripts.list.
     */
    def list = {
        if(!params.max) params.max = 10
        [ scriptsList: Scripts.list( params ) ]
    }

    /**
     * Builds a map from each tag to the scripts carrying it, and the view renders that map.
     * Without a logged-in user the map stays empty.
     */
    def listTree = {
		def scriptsList = [:]
        def uinfo = authenticateService.userDomain()
        
        if(uinfo && uinfo.username != Person.ROOT_USER){
        
	        // get #tag authorities
	        uinfo.authorities?.each { authority -> 
		        def authTags = Authority.get(authority.id)?.tags
		        // A tag reached through two authorities is scanned only once, because it is
		        // already a key. A tag whose list came out empty is never stored, so it is scanned
		        // again.
		        authTags?.each{ tag ->
			        // avoid duplicated authorities with same tag
			        if (!scriptsList[tag]){
				        def tmpList = []
				        if (tag?.type == Tag.SCRIPT_TAG){
		                    Scripts.findAll().each{ scriptObj ->
		                        // get element type scripts if user allowed to this tag
		                        if (tag in scriptObj.tags) {
		                            tmpList.add(scriptObj)
		                        }
		                    }
		                    // sanity check for empty authorities
		                    if (tmpList.size() > 0) scriptsList.put(tag, tmpList)
		                }
			        }
		        }
		    }
        
        } else if(uinfo && uinfo.username == Person.ROOT_USER){
	        // root gets all
	        Tag.findAllByType(Tag.SCRIPT_TAG).each{ tagObj ->
		        def tmpList = []
				Scripts.findAll().each{ scriptObj ->
		            // get element type scripts if they are asociated to Tag type
		            if (tagObj in scriptObj.tags) {
		                tmpList.add(scriptObj)
		            } 
		        }
                if (tmpList.size() > 0) scriptsList.put(tagObj, tmpList)
            }
            // scripts without tag
            def tmpList = []
            Scripts.findAll().each{ scriptObj ->
	            if (!scriptObj.tags) {
	                tmpList.add(scriptObj)
	             }
			}
	        // The untagged group is keyed by an unsaved Tag built on the spot with id -1, so no
	        // stored tag shares its key.
	        if (tmpList.size() > 0) scriptsList.put(new Tag(id:-1, name:"Untagged Scripts"), tmpList)
		}
		["scriptsList":scriptsList]
	}

	/**
	 * Without an id param, or when the script is missing, there is no user, or UserTag.enabled
	 * refuses, nothing is saved or rendered. The tag list pools the tags from all of the user's
	 * authorities and may hold duplicates.
	 */
	def runScript = {
		if(params?.id){
		    def script = Scripts.get(params.id)
		    def uinfo = authenticateService.userDomain()
		    def tagsList = []
	        // get #tag authorities
	        uinfo?.authorities?.each { 
	        	def currentAuthority = Authority.get(it.id)
	        	if(currentAuthority?.tags){
		        	tagsList.addAll(currentAuthority.tags)
	        	}
	        }
		    if( script && uinfo && UserTag.enabled( uinfo.username?.equals(Person.ROOT_USER),
		                         tagsList,
		                         script.tags
		      ) 
		    ){
		        // create new log running
		        new ScriptsLog( script: script,
		                        user: uinfo,
		                        creationDate: new Date(),
		                        status: ScriptsLog.READY
		                      ).save()
                render("Your request was processed. <br>You can check results in ScriptsLog page.")
		    }
		}
	}
	
	def fetchScript = {
		scriptsService.scriptsList()?.each { file -> 
			// create new scripts records
			def scriptInformation = scriptsService.getScriptInformations(file)
			// A file whose information lookup returns nothing produces no record. The other files
			// are still imported.
			if(scriptInformation){//TODO: else into an errors message
		     	new Scripts(
					name: scriptInformation["@Name"],
					author: scriptInformation["@Author"],
					type: scriptInformation["@Type"],
					description: scriptInformation["@Description"],
					fileName: scriptInformation["@ScriptID"]
					).save()
		     }
		}
		redirect(action: list)
	}

    def show = {
        def scripts = Scripts.get( params.id )

        if(!scripts) {
            flash.message = "Scripts not found with id ${params.id}"
            redirect(action:list)
        }
        else { return [ scripts : scripts ] }
    }

    def delete = {
        def scripts = Scripts.get( params.id )
        if(scripts) {
            scripts.delete()
            flash.message = "Scripts ${params.id} deleted"
            redirect(action:list)
        }
        else {
            flash.message = "Scripts not found with id ${params.id}"
            redirect(action:list)
        }
    }

    def edit = {
        def scripts = Scripts.get( params.id )

        if(!scripts) {
            flash.message = "Scripts not found with id ${params.id}"
            redirect(action:list)
        }
        else {
        	def tagsList = []
        	if (scripts.tags){
	        	// Offers only script-type tags the script does not already have, sorted by name. A
	        	// script with no tags takes the other branch, so the query never gets an empty id
	        	// list.
	        	tagsList = Tag.findAll(
	        	                   "from Tag where id not in( :ids ) and type = ( :type )",
	        	                   [ids:scripts.tags.collect{it.id},
	        	                    type:Tag.SCRIPT_TAG],
	        	                    [sort:"name", order:"asc"])
	        } else {
		        tagsList = Tag.findAllByType(Tag.SCRIPT_TAG, [sort:"name", order:"asc"])
	        }
            return [ scripts : scripts,
        	         tagsList: tagsList ]
        }
    }

    def update = {
        def scripts = Scripts.get( params.id )
        if(scripts) {
            scripts.properties = params
            if(!scripts.hasErrors() && scripts.save()) {
                flash.message = "Scripts ${params.id} updated"
                redirect(action:show,id:scripts.id)
            }
            else {
                render(view:'edit',model:[scripts:scripts])
            }
        }
        else {
            flash.message = "Scripts not found with id ${params.id}"
            // Edit finds no record either, so it sets the same message and redirects on to the
            // list.
            redirect(action:edit,id:params.id)
        }
    }

    def create = {
        def scripts = new Scripts()
        scripts.properties = params
        return ['scripts':scripts]
    }

    def save = {
//TODO: important validations!!
        def scripts = new Scripts(params)
        if(!scripts.hasErrors() && scripts.save()) {
            flash.message = "Scripts ${scripts.id} created"
            redirect(action:show,id:scripts.id)
        }
        else {
            render(view:'create',model:[scripts:scripts])
        }
    }
    
}
