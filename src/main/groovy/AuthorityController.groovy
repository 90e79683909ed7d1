/*
 * Serves the web actions that list, show, create, edit and delete Authority records, and that
 * change which tags and people belong to an authority. The list, show, edit and create actions
 * return models for their views. The delete, update and save actions change stored data and then
 * redirect or re-render a view. The edit action sorts tags into assignable and assigned groups by
 * type. The update action reads four encoded assignment lists through AssignListSplitter and
 * applies their additions and removals before one save.
 */
import util.AssignListSplitter

class AuthorityController {
    
    def index = { redirect(action:list,params:params) }

    /**
     * Grails rejects a delete, save or update request that is not sent as POST.
     */
    def allowedMethods = [delete:'POST', save:'POST', update:'POST']

    def list = {
        if(!params.max) params.max = 10
        [ authorityList: Authority.list( params ) ]
    }

    def show = {
        def authority = Authority.get( params.id )

        if(!authority) {
            // Flash keeps the message across the redirect, so the list page can show it on the
            // next request.
            flash.message = "Authority not found with id ${params.id}"
            redirect(action:list)
        }
        else { return [ authority : authority ] }
    }

    def delete = {
        def authority = Authority.get( params.id )
        if(authority) {
            authority.delete()
            flash.message = "Authority ${params.id} deleted"
            redirect(action:list)
        }
        else {
            flash.message = "Authority not found with id ${params.id}"
            redirect(action:list)
        }
    }

    def edit = {
        def authority = Authority.get( params.id )

        if(!authority) {
            flash.message = "Authority not found with id ${params.id}"
            redirect(action:list)
        }
        else {
            def peopleList = []
            // The non-empty check stops the query from receiving an empty id list. An authority
            // with no people is offered every person.
            if( authority.people){ 
                peopleList = Person.findAll('from Person where id not in( :ids )', [ids: authority.people.collect{it.id}])
            }
            else{
                peopleList = Person.findAll()
            }
            
            def assignableTagsList = []
            if(authority.tags)
            {
                assignableTagsList = Tag.findAll('from Tag where id not in( :ids )', [ids: authority.tags.collect{it.id}])
            }
            else
            {
                assignableTagsList = Tag.findAll()
            }
            def assignableOperationTags = []
            def assignableMachineTags = []
            def assignableScriptTags = []
            // Each tag goes into at most one group, chosen by its type. A tag whose type matches
            // none of the three constants is left out of all the lists the view gets.
            assignableTagsList?.each()
            {
                if(it.type == Tag.MACHINE_TAG)
                {
                    assignableMachineTags.add(it)
                }
                else if(it.type == Tag.OPERATION_TAG)
                {
                    assignableOperationTags.add(it)
                }
                else if(it.type == Tag.SCRIPT_TAG)
                {
                    assignableScriptTags.add(it)
                }
            }
            def assignedOperationTags = []
            def assignedMachineTags = []
            def assignedScriptTags = []
            authority.tags?.each()
            {
                if(it.type == Tag.MACHINE_TAG)
                {
                    assignedMachineTags.add(it)
                }
                else if(it.type == Tag.OPERATION_TAG)
                {
                    assignedOperationTags.add(it)
                }
                else if(it.type == Tag.SCRIPT_TAG)
                {
                    assignedScriptTags.add(it)
                }
            }
            return [ 
                authority : authority, 
                peopleList: peopleList,
                assignableOperationTags: assignableOperationTags,
                assignableMachineTags: assignableMachineTags,
                assignedMachineTags: assignedMachineTags,
                assignedOperationTags: assignedOperationTags,
                assignableScriptTags: assignableScriptTags,
                assignedScriptTags: assignedScriptTags
            ] 
        }
    }

    def update = {
        def authority = Authority.get( params.id )
        if(authority) {
            // Request fields are bound onto the authority before the association changes, and all
            // of it is saved together below.
            authority.properties = params
            
            // The ADD_KEY and REMOVE_KEY entries of the parsed map hold ids, and each id is looked
            // up with Tag.get. Additions run before removals, so an id found under both keys ends
            // up removed. The operation, script and machine lists all change the same tags
            // collection.
            def opAssTags = AssignListSplitter.parseList(params.opTagsList)
            if(opAssTags[AssignListSplitter.ADD_KEY]){
                opAssTags[AssignListSplitter.ADD_KEY].each() { authority.addToTags(Tag.get(it))  }
            }
            if(opAssTags[AssignListSplitter.REMOVE_KEY]){
                opAssTags[AssignListSplitter.REMOVE_KEY].each() { authority.removeFromTags(Tag.get(it))  }
            }
            
            def scriptAssTags = AssignListSplitter.parseList(params.scriptTagsList)
            if(scriptAssTags[AssignListSplitter.ADD_KEY]){
                scriptAssTags[AssignListSplitter.ADD_KEY].each() { authority.addToTags(Tag.get(it))  }
            }
            if(scriptAssTags[AssignListSplitter.REMOVE_KEY]){
                scriptAssTags[AssignListSplitter.REMOVE_KEY].each() { authority.removeFromTags(Tag.get(it))  }
            }
        
            def mAssTags = AssignListSplitter.parseList(params.mTagsList)
            if(mAssTags[AssignListSplitter.ADD_KEY]){
                mAssTags[AssignListSplitter.ADD_KEY].each() { authority.addToTags(Tag.get(it))  }
            }
            if(mAssTags[AssignListSplitter.REMOVE_KEY]){
                mAssTags[AssignListSplitter.REMOVE_KEY].each() { authority.removeFromTags(Tag.get(it))  }
            }
            
            def assPeople = AssignListSplitter.parseList(params.peopleList)
            if(assPeople[AssignListSplitter.ADD_KEY]){
                assPeople[AssignListSplitter.ADD_KEY].each() { authority.addToPeople(Person.get(it))  }
            }
            if(assPeople[AssignListSplitter.REMOVE_KEY]){
                assPeople[AssignListSplitter.REMOVE_KEY].each() { authority.removeFromPeople(Person.get(it))  }
            }
            
            // Saving is tried only when binding left no errors.
            if(!authority.hasErrors() && authority.save()) {
                flash.message = "Authority ${params.id} updated"
                redirect(action:show,id:authority.id)
            }
            else {
                // The re-rendered edit view gets only the authority, without the people and tag
                // lists that the edit action builds.
                render(view:'edit',model:[authority:authority])
            }
        }
        else {
            flash.message = "Authority not found with id ${params.id}"
            // A missing id goes to edit. Edit does not find it either, so it sets the message
            // again and redirects on to list.
            redirect(action:edit,id:params.id)
        }
    }

    /**
     * Builds an unsaved authority, filled in from any params, so the create form can start with
     * those values.
     */
    def create = {
        def authority = new Authority()
        authority.properties = params
        return ['authority':authority]
    }

    def save = {
        def authority = new Authority(params)
        if(!authority.hasErrors() && authority.save()) {
            flash.message = "Authority ${authority.id} created"
            redirect(action:show,id:authority.id)
        }
        else {
            // The create view is rendered again with the unsaved authority, so its errors and
            // entered values stay on the form.
            render(view:'create',model:[authority:authority])
        }
    }
}
