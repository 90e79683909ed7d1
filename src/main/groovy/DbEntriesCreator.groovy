/**
 * Creates on the first start what the application looks up and needs: the root and base
 * authorities, the root user, the request map and the Func modules and operations. demoData adds a
 * few tags, a virtual machine host and a non-root user.
 */
import org.codehaus.groovy.grails.commons.ConfigurationHolder

/**
 * Seeds an empty store in two steps, each returning at once when its table already has rows.
 * defaultData must run first, because demoData looks up the base authority that defaultData
 * creates and tags the operations it saved. newModule and newOperation build the Func catalogue. A
 * module's function string is a comma list, and each operation picks one entry of it. The tests
 * also call newPerson to add further users with the configured default password.
 */
class DbEntriesCreator {

    static defaultData() {
        // Only the authority count is checked, so a store that holds authorities is left as it is
        // even if it lacks the request map or the modules.
        if (Authority.count()) return
        def rootAuthority = new Authority(authority: Authority.ROOT_AUTH, description: 'Administrators').save()
        new Authority(authority: Authority.BASE_AUTH, description: 'Users').save()
        // newPerson has already saved the user; linking it to the root authority and then saving
        // the authority ties the two together.
        rootAuthority.addToPeople(newPerson(Person.ROOT_USER, 'Administrator')).save()

        // The first matching url decides; '/**' leaves everything else to the administrators.
        def users = "${Authority.BASE_AUTH},${Authority.ROOT_AUTH}"
        ['/api/**', '/logout/**', '/', '/machine/listuse/**', '/machine/loadusermachineoperations/**', '/machine/runcommand/**',
         '/operationlog/list/**', '/operationlog/show/**', '/scripts/listtree/**', '/scripts/runscript/**', '/scriptslog/list/**',
         '/scriptslog/show/**', '/virtualmachine/**', '/**'].each { url ->
            def roles = url == '/api/**' ? 'IS_AUTHENTICATED_ANONYMOUSLY' : (url == '/**' ? Authority.ROOT_AUTH : users)
            new Requestmap(url: url, configAttribute: roles).save()
        }

        // The third argument lists the functions an operation of this module may call, separated
        // by commas; Service offers status, start and stop, and each gets its own operation below.
        def hardware = newModule('Hardware', 'hardware', 'info')
        def command = newModule('Command', 'command', 'run')
        def service = newModule('Service', 'service', 'status,start,stop')
        def virt = newModule('Virt', 'virt', 'info,list_vms,start,shutdown,pause,unpause,destroy')
        // A null fourth argument gives an operation with no user parameter; otherwise one TEXT
        // parameter of that name is added, such as 'machineName' for the operations that call virt
        // start and virt shutdown.
        newOperation('Hardware Info', hardware, 'info', null)
        newOperation('Run Command', command, 'run', 'command')
        newOperation('Service Status', service, 'status', 'service')
        newOperation('Start Service', service, 'start', 'service')
        newOperation('Stop Service', service, 'stop', 'service')
        newOperation('Virtual Machines Info', virt, 'info', null)
        newOperation('Start Virtual Machine', virt, 'start', 'machineName')
        newOperation('Stop Virtual Machine', virt, 'shutdown', 'machineName')
    }

    static demoData() {
        // Only the tag count is checked, so the demo data is added at most once per store.
        if (Tag.count()) return
        def machineTag = new Tag(name: 'Virtual hosts', description: 'Hosts of virtual machines', type: Tag.MACHINE_TAG).save()
        def operationTag = new Tag(name: 'Maintenance', description: 'Everyday operations', type: Tag.OPERATION_TAG).save()
        def scriptTag = new Tag(name: 'Reports', description: 'Report scripts', type: Tag.SCRIPT_TAG).save()
        new Machine(hostName: 'virthost', ip: '127.0.0.1', type: Machine.HOST).addToTags(machineTag).save()
        // Only operations saved at this moment, those of defaultData, get the Maintenance tag.
        Operation.findAll().each { it.addToTags(operationTag).save() }
        // Null unless defaultData created the base authority earlier.
        def users = Authority.findByAuthority(Authority.BASE_AUTH)
        users.addToPeople(newPerson('demo', 'Demo User'))
        // The base authority gets all three tags, and the one save below stores them together with
        // the new demo person.
        [machineTag, operationTag, scriptTag].each { users.addToTags(it) }
        users.save()
    }

    /**
     * The password is the configured login.default_pass passed through BootStrap.cryptPassword,
     * and the email is built from the user name, 'demo' giving 'demo@localhost'; whatever save
     * returns is returned.
     */
    static newPerson(String username, String realName) {
        new Person(username: username, userRealName: realName, email: "${username}@localhost", enabled: true,
                   passwd: new BootStrap().cryptPassword(ConfigurationHolder.config.login.default_pass)).save()
    }

    /**
     * The description is 'func' followed by the command, so the Service module gets 'func
     * service'; the icon is an empty string.
     */
    static newModule(String name, String command, String function) {
        new Module(name: name, command: command, function: function, description: "func ${command}", icon: '').save()
    }

    /**
     * The user parameter is attached before the single save so that it is stored with the
     * operation; parameters stay empty and the name doubles as the description.
     */
    static newOperation(String name, Module module, String function, String userParameter) {
        def operation = new Operation(name: name, module: module, moduleFunction: function, parameters: '', description: name)
        if (userParameter) {
            operation.addToUserParameters(new UserParameter(name: userParameter, valueType: UserParameter.TEXT, description: userParameter))
        }
        operation.save()
    }
}
