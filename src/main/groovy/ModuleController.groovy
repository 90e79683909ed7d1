/**
 * Handles web requests for Module records: list pages them, show and edit load one by id, create
 * prepares an unsaved form instance, save and update bind request params then validate and
 * persist, and delete removes one. A missing record sets a flash message and redirects, mostly to
 * list.
 */
class ModuleController {

    def index = { redirect(action: list, params: params) }

    // the delete, save and update actions only accept POST requests
    def allowedMethods = [delete: 'POST', save: 'POST', update: 'POST']

    def list = {
        if(!params.max) params.max = 10
        [ moduleList: Module.list( params ) ]
    }

    def show = {
        def module = Module.get( params.id )

        if(!module) {
            flash.message = "Module not found with id ${params.id}"
            redirect(action:list)
        }
        else { return [ module : module ] }
    }

    def delete = {
        def module = Module.get( params.id )
        if(module) {
            module.delete()
            flash.message = "Module ${params.id} deleted"
            redirect(action:list)
        }
        else {
            flash.message = "Module not found with id ${params.id}"
            redirect(action:list)
        }
    }

    def edit = {
        def module = Module.get( params.id )

        if(!module) {
            flash.message = "Module not found with id ${params.id}"
            redirect(action:list)
        }
        else {
            return [ module : module ]
        }
    }

    def update = {
        def module = Module.get( params.id )
        if(module) {
            // Binds submitted values onto the loaded record so the check below sees them.
            module.properties = params
            if(!module.hasErrors() && module.save()) {
                flash.message = "Module ${params.id} updated"
                redirect(action:show,id:module.id)
            }
            else {
                // Rendering instead of redirecting keeps the bound values and their errors on the
                // form.
                render(view:'edit',model:[module:module])
            }
        }
        else {
            flash.message = "Module not found with id ${params.id}"
            // Edit finds no record either and redirects on to list.
            redirect(action:edit,id:params.id)
        }
    }

    def create = {
        def module = new Module()
        module.properties = params
        return ['module':module]
    }

    def save = {
        def module = new Module(params)
        if(!module.hasErrors() && module.save()) {
            // The id exists only after a successful save.
            flash.message = "Module ${module.id} created"
            redirect(action:show,id:module.id)
        }
        else {
            render(view:'create',model:[module:module])
        }
    }
}
