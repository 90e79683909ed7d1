// Stand-in for the Grails web layer (not served): serves /controller/action/id on the JDK's HTTP
// server and gives controllers and tag libraries what Grails would (params, flash, session, request,
// response, render, redirect, createLinkTo, out), renders the Groovy template views under views/,
// scaffolds the domain classes that have no controller, serves images/ and the /chart pie, and asks
// the sign-in service before each action.
package host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import groovy.text.SimpleTemplateEngine
import java.awt.Color
import java.awt.image.BufferedImage
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class WebHost implements HttpHandler {
    static final Object LOCK = new Object()
    static final ThreadLocal<Call> CURRENT = new ThreadLocal()
    /**
     * Sessions in this stub are never expired or removed, unlike a servlet container, which times
     * idle sessions out.
     */
    Map sessions = [:].asSynchronized()
    Map<String, Class> controllers = [:]
    Map<String, Closure> tags = [:]
    Map beans
    Map templates = [:]
    HttpServer server

    WebHost(List controllerClasses, List taglibs, Map beans) {
        this.beans = beans
        Object.metaClass.encodeAsHTML = { -> escape(delegate) }
        controllerClasses.each { c -> controllers[c.simpleName[0].toLowerCase() + c.simpleName[1..-11]] = c }
        (controllerClasses + [Scaffold] + taglibs*.class).each { c ->
            def mc = c.metaClass
            mc.getParams = { -> CURRENT.get().params }
            mc.getFlash = { -> CURRENT.get().flash }
            mc.getSession = { -> CURRENT.get().session }
            mc.getRequest = { -> CURRENT.get().request }
            mc.getResponse = { -> CURRENT.get().response }
            // createLinkTo builds the path from dir and file only and ignores any other attribute,
            // such as absolute, which Grails honours.
            mc.createLinkTo = { Map a -> "/${a.dir}/${a.file}" }
            mc.redirect = { Map a -> CURRENT.get().redirect(a) }
            mc.render = { Map a -> CURRENT.get().render(a) }
            mc.render = { String text -> CURRENT.get().render(text: text) }
        }
        taglibs.each { lib ->
            lib.metaClass.getOut = { -> CURRENT.get().out }
            lib.metaClass.render = { Map a -> CURRENT.get().template(a.template, a.model) }
            lib.class.declaredFields.each { f -> if (lib."$f.name" instanceof Closure) tags[f.name] = lib."$f.name" }
        }
    }

    static String escape(value) {
        value == null ? '' : value.toString().replace('&', '&amp;').replace('<', '&lt;').replace('>', '&gt;').replace('"', '&quot;')
    }

    void start(int port) {
        server = HttpServer.create(new InetSocketAddress(port), 0)
        server.createContext('/', this)
        server.executor = Executors.newFixedThreadPool(8)
        server.start()
    }

    void handle(HttpExchange exchange) {
        try {
            def call = new Call(host: this, exchange: exchange)
            CURRENT.set(call)
            // Every request runs inside one global lock, so this stub handles only one action at a
            // time, whereas Grails serves requests concurrently.
            synchronized (LOCK) { call.run() }
            call.send()
        } catch (Throwable t) {
            t.printStackTrace()
            def bytes = "Error: ${escape(t)}".getBytes('UTF-8')
            exchange.sendResponseHeaders(500, bytes.length)
            exchange.responseBody.write(bytes)
        } finally {
            CURRENT.remove()
            exchange.close()
        }
    }

    def inject(target) {
        beans.each { name, bean -> if (target.hasProperty(name)) target."$name" = bean }
        target
    }

    String template(String name, Map model) {
        def path = name.startsWith('/') ? name : "/${CURRENT.get().controllerName}/$name"
        def cut = path.lastIndexOf('/')
        file(path[0..cut] + '_' + path.substring(cut + 1), model)
    }

    String file(String name, Map model) {
        def call = CURRENT.get()
        def compiled = templates[name]
        if (!compiled) {
            def resource = getClass().getResource("/views${name}.gsp")
            if (!resource) return null
            compiled = templates[name] = new SimpleTemplateEngine().createTemplate(resource.getText('UTF-8'))
        }
        def binding = [params: call.params, flash: call.flash, session: call.session, request: call.request,
                       controllerName: call.controllerName, actionName: call.actionName, g: new Tags(tags: tags),
                       h: { escape(it) }, link: { Map a -> call.link(a) }, template: { n, m = [:] -> template(n, m) }]
        compiled.make(binding + (model ?: [:])).toString()
    }
}

// Calls a tag library closure from a view: g.memoryChart(perc: 30) gives what the tag writes.
class Tags {
    Map tags

    def methodMissing(String name, args) {
        def call = WebHost.CURRENT.get()
        def outer = call.out
        call.out = new StringWriter()
        try {
            tags[name].call(args ? args[0] : [:])
            call.out.toString()
        } finally {
            call.out = outer
        }
    }
}

class Response {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream()
    Integer contentLength
    /**
     * The default content type here is text/xml, whereas a servlet response has no content type
     * until one is set.
     */
    String contentType = 'text/xml'
}

class Call {
    WebHost host
    HttpExchange exchange
    Map params = [:]
    Map session
    Map flash
    Map request
    Response response = new Response()
    Writer out
    def controller
    String controllerName, actionName, location, contentType = 'text/html; charset=UTF-8'
    byte[] body
    int status = 200

    void run() {
        readParams(exchange.requestURI.rawQuery)
        if (exchange.requestHeaders.getFirst('Content-Type')?.startsWith('application/x-www-form-urlencoded')) {
            readParams(exchange.requestBody.getText('UTF-8'))
        }
        def sessionId = exchange.requestHeaders.getFirst('Cookie')?.find(/JSESSIONID=([\w-]+)/) { it[1] }
        if (!host.sessions.containsKey(sessionId)) {
            sessionId = UUID.randomUUID().toString()
            host.sessions[sessionId] = new Session()
            exchange.responseHeaders.add('Set-Cookie', "JSESSIONID=$sessionId; Path=/; HttpOnly")
        }
        session = host.sessions[sessionId]
        flash = session._flash ?: (session._flash = [:])
        // request is a plain map with only these three entries, not a servlet request, so servlet
        // request methods such as getHeader are absent in this stub.
        request = [inputStream: exchange.requestBody, contextPath: '', method: exchange.requestMethod]
        dispatch(exchange.requestURI.path)
        // Here flash lasts only across a redirect: a message set while rendering is dropped at the
        // end of the same request, whereas Grails keeps it for the following request too.
        if (!location) session.remove('_flash')
    }

    void readParams(String text) {
        text?.split('&')?.findAll { it }?.each { pair ->
            def (key, value) = pair.split('=', 2).collect { URLDecoder.decode(it, 'UTF-8') } + ['']
            def old = params[key]
            params[key] = old == null ? value : ((old instanceof String ? [old] : old as List) + value) as String[]
        }
    }

    def dispatch(String path) {
        def auth = host.beans.authenticateService
        if (path.startsWith('/images/')) {
            def resource = getClass().getResource('/static' + path)
            if (resource) { contentType = 'image/gif'; body = resource.bytes } else { status = 404; body = new byte[0] }
            return
        }
        if (path == '/chart') return chart()
        if (path == '/login') return render(view: '/login/auth')
        if (path == '/j_spring_security_check') {
            def person = auth.login(params.j_username, params.j_password)
            if (person) {
                session.userId = person.id
                return redirect(uri: '/')
            }
            flash.message = 'Sorry, we were not able to find a user with that username and password.'
            return redirect(uri: '/login')
        }
        if (path == '/j_spring_security_logout') {
            session.clear()
            return redirect(uri: '/login')
        }
        def person = auth.userDomain()
        if (!auth.allowed(path, person)) {
            if (person) { status = 403; render(text: 'Sorry, you are not authorized to view this page.') }
            else redirect(uri: '/login')
            return
        }
        if (path == '/') return render(view: '/index', model: [controllers: host.controllers.keySet().sort()])
        def parts = path.split('/').findAll { it }
        controllerName = parts[0]
        if (parts.size() > 2) params.id = parts[2]
        def domain = Gorm.store.keySet().find { it.name == controllerName.capitalize() }
        controller = host.controllers[controllerName] ? host.inject(host.controllers[controllerName].newInstance()) :
                     (domain ? host.inject(new Scaffold(domain: domain)) : null)
        actionName = parts.size() > 1 ? parts[1] : 'index'
        if (!controller?.hasProperty(actionName) || !(controller."$actionName" instanceof Closure)) {
            status = 404
            return render(text: "Not found: ${WebHost.escape(path)}")
        }
        if (controller.hasProperty('allowedMethods') && controller.allowedMethods[actionName] == 'POST' && request.method != 'POST') {
            status = 405
            return render(text: 'Method not allowed')
        }
        def model = controller."$actionName".call()
        if (response.outputStream.size()) {
            contentType = response.contentType
            body = response.outputStream.toByteArray()
        } else if (body == null && !location) {
            render(view: actionName, model: model instanceof Map ? model : [:])
        }
    }

    String link(Map a) {
        def action = a.action instanceof Closure ? controller.class.declaredFields.find { controller."$it.name".is(a.action) }?.name : a.action
        def url = "/${a.controller ?: controllerName}" + (action ? "/$action" : '') + (a.id != null ? "/${a.id}" : '')
        def query = (a.params ?: [:]).findAll { k, v -> v != null && k != 'id' }.collect { k, v ->
            (v instanceof String[] ? v as List : [v]).collect { "${URLEncoder.encode(k, 'UTF-8')}=${URLEncoder.encode(it.toString(), 'UTF-8')}" }.join('&')
        }.join('&')
        query ? "$url?$query" : url
    }

    def redirect(Map a) {
        location = a.uri ?: link(a)
        null
    }

    def render(Map a) {
        if (a.text != null) {
            body = a.text.toString().getBytes('UTF-8')
        } else if (a.template) {
            body = host.template(a.template, a.model).getBytes('UTF-8')
        } else {
            def name = a.view.startsWith('/') ? a.view : "/$controllerName/${a.view}"
            def page = host.file(name, a.model) ?: host.file("/scaffold/${a.view}", (a.model ?: [:]) + [domain: controller instanceof Scaffold ? controller.domain : Gorm.store.keySet().find { it.name == controllerName.capitalize() }])
            body = host.file('/layout', [body: page, user: host.beans.authenticateService.userDomain()]).getBytes('UTF-8')
        }
        null
    }

    String template(String name, Map model) { host.template(name, model) }

    def chart() {
        def (width, height) = (params.chs ?: '300x150').split('x').collect { it as int }
        def values = (params.chd ?: 't:').substring(2).split(',').findAll { it }.collect { it as double }
        def labels = (params.chl ?: '').split('\\|')
        def image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        def g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, width, height)
        def base = params.chco ? Color.decode('#' + params.chco) : Color.ORANGE
        double total = values.sum() ?: 1
        double start = 90
        int size = Math.min(width / 2 as int, height) - 10
        values.eachWithIndex { v, i ->
            def angle = v * 360 / total
            g.color = i % 2 ? base.brighter() : base.darker()
            if (i == values.size() - 1 && values.size() > 2) g.color = Color.GRAY
            g.fillArc(5, 5, size, size, (int) Math.round(start), (int) Math.round(angle))
            g.fillRect(size + 15, 10 + i * 15, 10, 10)
            g.color = Color.BLACK
            g.drawString(i < labels.size() ? labels[i] : '', size + 30, 20 + i * 15)
            start += angle
        }
        def bytes = new ByteArrayOutputStream()
        ImageIO.write(image, 'png', bytes)
        contentType = 'image/png'
        body = bytes.toByteArray()
    }

    void send() {
        if (location) exchange.responseHeaders.add('Location', location)
        exchange.responseHeaders.add('Content-Type', contentType)
        def bytes = location ? new byte[0] : (body ?: new byte[0])
        exchange.sendResponseHeaders(location ? 302 : status, bytes.length ?: -1)
        if (bytes.length) exchange.responseBody.write(bytes)
    }
}

class Session extends LinkedHashMap {
    void setAttribute(String name, value) { put(name, value) }

    def getAttribute(String name) { get(name) }
}

// What Grails' dynamic scaffolding gives a domain class without a controller of its own.
class Scaffold {
    Class domain
    def authenticateService
    def allowedMethods = [delete: 'POST', save: 'POST', update: 'POST']

    def index = { redirect(action: 'list') }
    def list = { [list: domain.list(params)] }
    def create = { [item: domain.newInstance()] }
    def show = { lookup() { [item: it] } }
    def edit = { lookup() { [item: it] } }
    def delete = { lookup() { it.delete(); redirect(action: 'list') } }
    def save = { store(domain.newInstance(), 'create') }
    def update = { lookup() { store(it, 'edit') } }

    def lookup(Closure found) {
        def item = domain.get(params.id)
        if (item) return found(item)
        flash.message = "${domain.name} not found with id ${params.id}"
        redirect(action: 'list')
    }

    def store(item, String view) {
        item.properties = params
        if (item.hasProperty('pass') && params.pass) item.passwd = authenticateService.passwordEncoder(params.pass)
        if (!item.hasErrors() && item.save()) redirect(action: 'show', id: item.id)
        else render(view: view, model: [item: item])
    }
}
