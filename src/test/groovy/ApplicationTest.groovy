import org.codehaus.groovy.grails.commons.ConfigurationHolder
import org.junit.BeforeClass
import org.junit.Test

/**
 * Drives the started application over HTTP, as a browser and the jobs would.
 */
class ApplicationTest {
    static String base
    static web

    @BeforeClass
    static void startOnce() {
        // Port 0 lets the system pick a free port, which is then read back from the server address
        // to build base.
        if (!base) {
            System.setProperty('demo', 'true')
            web = Main.start(0)
            base = "http://localhost:${web.server.address.port}"
        }
    }

    static Map call(String path, Map form = null, String cookie = null, String body = null) {
        def connection = new URL(base + path).openConnection()
        // Redirects are not followed, so tests can assert on the Location header, such as the
        // redirect to '/login' after a failed login.
        connection.instanceFollowRedirects = false
        if (cookie) connection.setRequestProperty('Cookie', cookie)
        // Any form, even an empty one, makes the request a POST; the delete checks use this, since
        // a GET to delete is refused.
        if (form != null || body != null) {
            connection.doOutput = true
            // A body is sent as text/xml for XML-RPC; otherwise the form is URL-encoded, so 'echo
            // hello' goes out as 'echo+hello'.
            connection.setRequestProperty('Content-Type', body ? 'text/xml' : 'application/x-www-form-urlencoded')
            connection.outputStream.withWriter('UTF-8') {
                it << (body ?: form.collect { k, v -> "$k=${URLEncoder.encode(v.toString(), 'UTF-8')}" }.join('&'))
            }
        }
        def status = connection.responseCode
        // Only the name=value part before the first ';' of Set-Cookie is kept. Statuses of 400 and
        // above are read from the error stream, because HttpURLConnection throws when the input
        // stream of such a response is read.
        [status: status, location: connection.getHeaderField('Location'), cookie: connection.getHeaderField('Set-Cookie')?.split(';')?.getAt(0),
         text: (status < 400 ? connection.inputStream : connection.errorStream)?.getText('UTF-8')]
    }

    static String login(String user, String password) {
        // The first GET gives the session cookie that the credentials are then posted with. A
        // refused login redirects to a url ending in '/login', and then null is returned.
        def cookie = call('/login').cookie
        def answer = call('/j_spring_security_check', [j_username: user, j_password: password], cookie)
        answer.location.endsWith('/login') ? null : cookie
    }

    static waitFor(Closure condition) {
        // Checks up to 60 times, 500 ms apart, about 30 seconds in all, and then asserts once more
        // so that a timeout fails the test.
        for (int i = 0; i < 60 && !condition(); i++) sleep(500)
        assert condition()
    }

    @Test
    void loginRefusesWrongPasswordAndLogsOut() {
        assert login('root', 'wrong') == null
        def cookie = login('root', 'symbolic')
        assert call('/machine/list', null, cookie).text.contains('virthost')
        // /logout only redirects to the logout url of Spring Security; after that url is called,
        // the same cookie is sent back to the login page.
        assert call('/logout', null, cookie).location.endsWith('/j_spring_security_logout')
        call('/j_spring_security_logout', null, cookie)
        assert call('/machine/list', null, cookie).location.endsWith('/login')
    }

    @Test
    void userSeesOnlyMachinesOfTheirTagsAndNoAdminPages() {
        def root = login('root', 'symbolic')
        // The tag and machine are written straight to the store, not through the web pages.
        def tag = new Tag(name: 'Lab', description: 'lab machines', type: Tag.MACHINE_TAG).save()
        def lab = new Machine(hostName: 'labhost', ip: '127.0.0.2').addToTags(tag).save()
        // 302 is the redirect of a successful save; 'on' is the value a checked box posts.
        assert call('/person/save', [username: 'alice', userRealName: 'Alice', email: 'a@b', enabled: 'on', pass: 'alicepw'], root).status == 302
        assert call('/person/create', null, root).text.contains('type="password" name="pass"')
        // An empty password is refused, and the form comes back with the validation message.
        assert call('/person/save', [username: 'bob', userRealName: 'Bob', email: 'b@c', pass: ''], root).text.contains('cannot be null')
        def alice = Person.findByUsername('alice')
        def authority = new Authority(authority: 'ROLE_USER', description: 'Lab users').save()
        // The assign lists use the format checked in RulesTest: an entry with '_2_' before '---'
        // is added, and nothing follows '---', so nothing is removed.
        call("/authority/update/${authority.id}", [peopleList: "p_peopleList_2_${alice.id}---", mTagsList: "t_mTagsList_2_${tag.id}---"], root)
        assert alice.authorities*.id == [authority.id]
        def cookie = login('alice', 'alicepw')
        def page = call('/machine/listuse', null, cookie).text
        assert page.contains('labhost') && !page.contains('virthost')
        assert call('/machine/list', null, cookie).status == 403
        assert lab.id
    }

    @Test
    void createFormRejectsEmptyNameAndEditUpdatesAndDeleteRemoves() {
        def root = login('root', 'symbolic')
        assert call('/cluster/save', [name: '', type: 'RH-CLUSTER'], root).text.contains('cannot be blank')
        assert call('/module/save', [name: '', command: 'service', function: 'status'], root).text.contains('cannot be blank')
        // A successful save redirects to the new record, whose id is the last path segment.
        def saved = call('/cluster/save', [name: 'web', type: 'RH-CLUSTER', calledFrom: 'create'], root)
        def id = saved.location.tokenize('/')[-1]
        def machine = Machine.findByHostName('localhost')
        call("/cluster/update/$id", [name: 'web2', nodesList: "n_nodesList_2_${machine.id}---"], root)
        assert Cluster.get(id).name == 'web2' && Cluster.get(id).nodes*.hostName == ['localhost']
        // A GET is refused with 405; the empty POST below deletes.
        assert call("/cluster/delete/$id", null, root).status == 405
        call("/cluster/delete/$id", [:], root)
        assert Cluster.get(id) == null
    }

    @Test
    void operationWithUserParameterRunsOnTaggedMachinesAndFailuresAreLogged() {
        def root = login('root', 'symbolic')
        def tag = new Tag(name: 'Both', description: 'two machines', type: Tag.MACHINE_TAG).save()
        // The tag covers two machines, so one run of the operation yields two logs, and two
        // 'hello\n' results below.
        ['localhost', '127.0.0.1'].each { Machine.findByHostName(it).addToTags(tag).save() }
        def run = Operation.findByName('Run Command')
        // Without paramPosted the page only asks for the parameter, as the field param_command.
        assert call("/machine/runCommand/${run.id}?tagId=${tag.id}", null, root).text.contains('param_command')
        // ';' is among validator.characters.denied, so the run is refused.
        assert call("/machine/runCommand/${run.id}", [paramPosted: 'true', tagId: tag.id, param_command: 'echo a;b'], root).text.contains('forbidden')
        assert call("/machine/runCommand/${run.id}", [paramPosted: 'true', tagId: tag.id, param_command: 'echo hello'], root).text.contains('queued')
        // This run fails on the host, and its log is expected in ERROR state with 'No such file'.
        call("/machine/runCommand/${run.id}", [paramPosted: 'true', machineId: Machine.findByHostName('localhost').id, param_command: 'ls /nothing'], root)
        assert call('/operation/create', null, root).text.contains("load('/operation/selectModuleFunctions?selectedModule=")
        assert call("/operation/selectModuleFunctions?selectedModule=${Operation.findByName('Service Status').module.id}", null, root).text.contains('<option>stop</option>')
        // The user parameter values follow the fixed parameters in the order they were added, so
        // 'echo', then 'one', then 'two' print 'one two\n'; a name with a space still works as a
        // form key.
        def two = new Operation(name: 'Two', module: run.module, moduleFunction: 'run', parameters: 'echo')
        ['first', 'Example Name'].each { two.addToUserParameters(new UserParameter(name: it, valueType: UserParameter.TEXT)) }
        two.save()
        call("/machine/runCommand/${two.id}", [paramPosted: 'true', machineId: Machine.findByHostName('localhost').id, param_first: 'one', 'param_Example Name': 'two'], root)
        // Runs are only queued by the page; the jobs pick them up on their own schedule, hence the
        // wait.
        waitFor { OperationLog.findAllByStatus(OperationLog.READY).isEmpty() && OperationLog.findAllByStatus(OperationLog.RUNNING).isEmpty() }
        def logs = OperationLog.findAllByOperation(run)
        // Both tagged machines complete with 'hello\n'; the 'ls /nothing' run is the one ERROR
        // log.
        assert logs.findAll { it.status == OperationLog.COMPLETED }*.result == ['hello\n', 'hello\n']
        assert logs.find { it.status == OperationLog.ERROR }.error.contains('No such file')
        assert OperationLog.findAllByOperation(two)*.result == ['one two\n']
        assert call('/operationLog/list', [filter_on_failed: 'on'], root).text.contains('No such file')
    }

    @Test
    void logsAreShownChangedAndDeletedForTheirOwnerOnly() {
        def root = login('root', 'symbolic')
        // newPerson gives the second administrator the default password 'symbolic'.
        Authority.findByAuthority(Authority.ROOT_AUTH).addToPeople(DbEntriesCreator.newPerson('admin2', 'Second Administrator')).save()
        def other = login('admin2', 'symbolic')
        def owner = Person.findByUsername('root')
        def operationLog = new OperationLog(operation: Operation.findByName('Hardware Info'), machine: Machine.findByHostName('localhost'), user: owner,
                                            creationDate: new Date(), status: OperationLog.COMPLETED, result: 'done').save()
        def scriptsLog = new ScriptsLog(script: new Scripts(name: 'Owned', type: Scripts.PYTHON, fileName: 'owned').save(), user: owner,
                                        creationDate: new Date(), status: ScriptsLog.COMPLETED, result: 'done').save()
        // The same ownership checks are run against both log controllers.
        for (entry in [operationLog: operationLog, scriptsLog: scriptsLog]) {
            def controller = entry.key, log = entry.value
            assert call("/$controller/show/${log.id}", null, root).text.contains('done')
            // A log shown to anyone but its owner redirects to the list instead.
            assert call("/$controller/show/${log.id}", null, other).location.endsWith("/$controller/list")
            call("/$controller/update/${log.id}", [result: 'changed'], other)
            call("/$controller/delete/${log.id}", [:], other)
            // Even the owner's update must leave status, result and user as created, as asserted
            // below.
            call("/$controller/update/${log.id}", [status: '0', result: 'forged', 'user.id': Person.findByUsername('admin2').id], root)
            // log is the same object the store holds, so the assert sees any change the
            // controllers made.
            assert log.class.get(log.id) && log.result == 'done' && log.status == 2 && log.user.is(owner)
        }
    }

    @Test
    void virtualMachineManagerListsGuestsAndChangesTheirState() {
        def root = login('root', 'symbolic')
        def host = Machine.findByHostName('virthost')
        assert call("/virtualMachine/updateData/${host.id}", null, root).text.contains('vm1')
        def page = call("/virtualMachine/pauseVirtMachine/${host.id}?virtName=vm1", null, root).text
        assert page.contains('/chart?cht=p3') && VmLog.findByMachineName('vm1').status == 'paused'
        // The status is changed only in memory; updateData must read 'paused' back from the host.
        VmLog.findByMachineName('vm1').status = 'unknown'
        call('/virtualMachine/updateData', null, root)
        assert VmLog.findByMachineName('vm1').status == 'paused'
        call("/virtualMachine/playVirtMachine/${host.id}?virtName=vm1", null, root)
        assert VmLog.findByMachineName('vm1').status == 'running'
        // The Expando stands in for funcService: executeCommands goes to the real service, while
        // executeDefinedCommand always fails with exit code 1; the call below must still return
        // without throwing.
        def noBootLog = new Expando(executeCommands: web.beans.funcService.&executeCommands, executeDefinedCommand: { t, m, c, f -> [err: 'Exit code 1', text: ''] })
        new VirtualMachineService(funcService: noBootLog).addVirtualMachineLog([host])
        // %7C is '|', so the labels are 'Host' and 'vm1'; the chart endpoint answers with a PNG
        // image.
        assert call('/chart?cht=p3&chd=t:70,30&chs=200x100&chl=Host%7Cvm1', null, root).text.contains('PNG')
    }

    @Test
    void scriptsAreFetchedRunAndLogged() {
        def root = login('root', 'symbolic')
        // Reads the script folder, 'scripts' with extension 'py' as configured, into Scripts
        // records.
        call('/scripts/fetchScript', null, root)
        def uptime = Scripts.findByFileName('uptime')
        assert uptime.name == 'Uptime' && uptime.type == 'python'
        assert call("/scripts/runScript/${uptime.id}", null, root).text.contains('processed')
        call("/scripts/runScript/${Scripts.findByFileName('failing_check').id}", null, root)
        // 100000 'x' plus the newline that print adds give the 100001 characters asserted below.
        new File('target/long_output.py').text = "print('x' * 100000)\n"
        def lengthy = new Scripts(name: 'Long output', type: Scripts.PYTHON, fileName: '../target/long_output').save()
        call("/scripts/runScript/${lengthy.id}", null, root)
        waitFor { ScriptsLog.findAllByStatus(ScriptsLog.READY).isEmpty() && ScriptsLog.findAllByStatus(ScriptsLog.RUNNING).isEmpty() }
        assert ScriptsLog.findAllByScript(uptime)[0].result.startsWith('up ')
        assert ScriptsLog.findAllByScript(lengthy)[0].result.size() == 100001
        assert ScriptsLog.findAllByStatus(ScriptsLog.ERROR)*.error.any { it.contains('check failed') }
        // Uptime carries no tag of the demo user's authority, so that user's script tree leaves it
        // out.
        assert !call('/scripts/listTree', null, login('demo', 'symbolic')).text.contains('Uptime')
    }

    @Test
    void discoveryListsThisMachineAndAddsIt() {
        def root = login('root', 'symbolic')
        assert call('/discover/search', null, root).text.contains('127.0.0.1')
        // A machine discovered by address is saved with the address as its host name.
        call('/discover/discoverMachine?ip=127.0.0.9', null, root)
        assert Machine.findByHostName('127.0.0.9')
    }

    @Test
    void xmlRpcAnswersAFaultForAnUnknownMethod() {
        def answer = call('/api/xmlrpc', null, null, '<?xml version="1.0"?><methodCall><methodName>nothing</methodName><params></params></methodCall>')
        assert answer.text.contains('<methodResponse>') && answer.text.contains('<fault>')
    }

    @Test
    void directoryUserLogsInAndGetsAPersonWithRoleUser() {
        // Starts the in-memory directory from the ldap settings, loaded from
        // stubs/ldap/users.ldif, even though login.controller.ldapsystem is false.
        web.beans.authenticateService.startDirectory(ConfigurationHolder.config.ldap)
        assert login('jdoe', 'wrong') == null
        // The first directory login creates a Person, with ROLE_USER as its only authority.
        assert login('jdoe', 'directory')
        assert Person.findByUsername('jdoe').authorities*.authority == ['ROLE_USER']
        // This call puts jroot among the people of the root authority.
        web.beans.authenticationDbAccessService.saveNewLdapUser('jroot', true, true)
        assert 'jroot' in Authority.findByAuthority(Authority.ROOT_AUTH).people*.username
    }
}
