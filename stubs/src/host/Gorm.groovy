// Stand-in for GORM, the Grails persistence layer (not served): keeps the domain objects in memory,
// writes each saved object as one JSON row to the database that DataSource.groovy names, and gives
// the domain classes the GORM members the code calls.
package host

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import groovy.sql.Sql
import java.lang.reflect.Modifier

class Gorm {
    static Sql sql
    static Map<Class, TreeMap<Long, Object>> store = [:]
    static Map<Class, Long> sequence = [:]
    static Map<Object, Map> states = Collections.synchronizedMap(new WeakHashMap())

    static void init(ConfigObject dataSource, List<Class> domainClasses) {
        ExpandoMetaClass.enableGlobally()
        sql = Sql.newInstance(dataSource.url, dataSource.username, dataSource.password, dataSource.driverClassName)
        sql.execute('SET FILES WRITE DELAY FALSE')
        sql.execute('create table if not exists DOMAIN_RECORD (CLS varchar(64), ID bigint, DATA longvarchar, primary key (CLS, ID))')
        domainClasses.each { c -> store[c] = new TreeMap(); sequence[c] = 0L; enhance(c) }
        def rows = sql.rows('select CLS, ID, DATA from DOMAIN_RECORD')
        rows.each { r ->
            def c = domainClasses.find { it.name == r.CLS }
            def o = c.newInstance()
            state(o).id = r.ID
            store[c][r.ID] = o
            sequence[c] = Math.max(sequence[c], r.ID)
        }
        rows.each { r -> fill(store[domainClasses.find { it.name == r.CLS }][r.ID], new JsonSlurper().parseText(r.DATA)) }
    }

    static Map state(o) { states.get(o) ?: ([:].with { states.put(o, it); it }) }

    static isDomain(c) { c instanceof Class && store.containsKey(c) }

    static staticValue(Class c, String name, dflt) {
        try { c."$name" ?: dflt } catch (MissingPropertyException e) { dflt }
    }

    static Map hasMany(Class c) { staticValue(c, 'hasMany', [:]) }

    static List fields(Class c) {
        def transients = staticValue(c, 'transients', [])
        c.declaredFields.findAll { !Modifier.isStatic(it.modifiers) && !it.synthetic && !it.name.contains('$') &&
                                   it.name != 'metaClass' && !(it.name in transients) }
    }

    static Map constraints(Class c) {
        def found = [:]
        def closure = staticValue(c, 'constraints', null)?.clone()
        if (closure) {
            closure.resolveStrategy = Closure.DELEGATE_FIRST
            closure.delegate = new ConstraintCollector(found: found)
            closure.call()
        }
        found
    }

    static enhance(Class c) {
        def mc = c.metaClass
        mc.constructor = { Map values -> def o = c.newInstance(); bind(o, values, true); o }
        mc.getId = { -> state(delegate).id }
        mc.setId = { id -> state(delegate).id = id as Long }
        mc.getErrors = { -> state(delegate).errors ?: [] }
        mc.hasErrors = { -> state(delegate).errors as boolean }
        mc.validate = { -> validate(delegate) }
        mc.save = { -> save(delegate) }
        // The argument map, including failOnError, is ignored, so a failed save returns null,
        // while GORM throws a ValidationException for failOnError: true.
        mc.save = { Map args -> save(delegate) }
        mc.delete = { -> delete(delegate) }
        mc.delete = { Map args -> delete(delegate) }
        mc.setProperties = { Map values -> bind(delegate, values, false) }
        hasMany(c).each { name, type ->
            def cap = name.capitalize()
            mc."get$cap" = { -> state(delegate)[name] }
            mc."set$cap" = { Collection values -> state(delegate)[name] = values as LinkedHashSet }
            mc."addTo$cap" = { item -> link(delegate, name, item, true); delegate }
            mc."removeFrom$cap" = { item -> link(delegate, name, item, false); delegate }
        }
        mc.static.get = { id -> find(c, id) }
        mc.static.list = { -> page(store[c].values() as List, [:]) }
        mc.static.list = { Map options -> page(store[c].values() as List, options) }
        mc.static.count = { -> store[c].size() }
        mc.static.findAll = { -> store[c].values() as List }
        mc.static.findAll = { String hql -> query(c, hql, [:], [:]) }
        mc.static.findAll = { String hql, Map values -> query(c, hql, values, [:]) }
        mc.static.findAll = { String hql, Map values, Map options -> query(c, hql, values, options) }
        (fields(c)*.name + ['id']).each { name ->
            def cap = name.capitalize()
            // Dynamic finders here only compare one property for equality; GORM also accepts
            // suffixes such as And, Like or Between.
            mc.static."findBy$cap" = { value -> matching(c, name, value)[0] }
            mc.static."findAllBy$cap" = { value -> matching(c, name, value) }
            mc.static."findAllBy$cap" = { value, Map options -> page(matching(c, name, value), options) }
        }
    }

    static find(Class c, id) {
        try { id == null ? null : store[c][id.toString() as Long] } catch (NumberFormatException e) { null }
    }

    static List matching(Class c, String name, value) {
        store[c].values().findAll { it."$name" == value }
    }

    static List page(List items, Map options) {
        if (options?.sort) {
            items = items.sort { it."${options.sort}" }
            if (options.order == 'desc') items = items.reverse()
        }
        int offset = options?.offset ? options.offset.toString() as int : 0
        int max = options?.max ? options.max.toString() as int : items.size()
        items.drop(offset).take(max)
    }

    // The HQL the code uses: from X [as a] where [a.]p = :v | p = ( :v ) | p not in ( :v ) | p = null, joined by and
    static List query(Class c, String hql, Map values, Map options) {
        def where = (hql =~ /(?i)^\s*from\s+\w+(?:\s+as\s+\w+)?(?:\s+where\s+(.*))?$/)[0][1]
        def conditions = where ? where.split(/(?i)\s+and\s+/).collect { cond ->
            def m = (cond =~ /^\s*(?:\w+\.)?(\w+)\s*(not in|=)\s*\(?\s*(:\w+|null)\s*\)?\s*$/)[0]
            [property: m[1], op: m[2], value: m[3] == 'null' ? null : values[m[3].substring(1)]]
        } : []
        page(store[c].values().findAll { o ->
            conditions.every { k ->
                def v = o."$k.property"
                k.op == '=' ? v == k.value : !k.value.any { it == v }
            }
        }, options)
    }

    static link(owner, String name, item, boolean add) {
        if (item == null) return
        def set = state(owner)[name] ?: (state(owner)[name] = new LinkedHashSet())
        add ? set.add(item) : set.remove(item)
        if (item.class == owner.class) return
        // the other side of a bidirectional association follows
        def back = hasMany(item.class).find { n, t -> t == owner.class }?.key
        if (back) {
            def other = state(item)[back] ?: (state(item)[back] = new LinkedHashSet())
            add ? other.add(owner) : other.remove(owner)
        } else {
            def single = fields(item.class).find { it.type == owner.class }
            if (single) item."$single.name" = add ? owner : null
        }
    }

    static bind(o, Map values, boolean withId) {
        def errors = []
        fields(o.class).each { f ->
            def key = values.containsKey(f.name) ? f.name : (values.containsKey(f.name + '.id') ? f.name + '.id' : null)
            if (key) {
                try { o."$f.name" = convert(values[key], f.type) }
                catch (Exception e) { errors << "Property [${f.name}] of class [${o.class.name}] with value [${values[key]}] is not valid" }
            } else if (values.containsKey('_' + f.name) && f.type in [boolean, Boolean]) {
                o."$f.name" = false
            }
        }
        hasMany(o.class).each { name, type ->
            if (values.containsKey(name)) {
                def v = values[name]
                def items = (v instanceof Collection || v?.getClass()?.array) ? v as List : [v]
                state(o)[name] = items.collect { isDomain(it?.getClass()) ? it : find(type, it) }.findAll { it } as LinkedHashSet
            }
        }
        if (withId && values.id != null) state(o).id = values.id as Long
        state(o).errors = errors
    }

    static convert(value, Class type) {
        if (value?.getClass()?.array) value = value[0]
        if (value == null || type.isInstance(value)) return value
        if (isDomain(type)) return find(type, value)
        if (type == String) return value.toString()
        if (type in [boolean, Boolean]) return value instanceof Boolean ? value : value.toString() in ['on', 'true']
        if (value instanceof String && !value.trim()) return type.primitive ? 0 : null
        def wrapper = [(int): Integer, (long): Long, (double): Double][type] ?: type
        value.toString().asType(wrapper)
    }

    static boolean validate(o) {
        def errors = []
        def rules = constraints(o.class)
        fields(o.class).each { f ->
            def rule = rules[f.name] ?: [:]
            def v = o."$f.name"
            def prefix = "Property [${f.name}] of class [${o.class.name}]"
            if (v == null) {
                if (!rule.nullable) errors << "$prefix cannot be null"
                return
            }
            if (rule.blank == false && v instanceof CharSequence && !v.toString().trim()) errors << "$prefix cannot be blank"
            if (rule.inList && !(v in rule.inList)) errors << "$prefix with value [$v] is not contained within the list ${rule.inList}"
            if (rule.unique && store[o.class].values().any { !it.is(o) && it."$f.name" == v }) errors << "$prefix with value [$v] must be unique"
            if (rule.validator && !(rule.validator.maximumNumberOfParameters > 1 ? rule.validator(v, o) : rule.validator(v))) {
                errors << "$prefix with value [$v] does not pass custom validation"
            }
        }
        state(o).errors = errors
        !errors
    }

    static save(o) {
        if (!validate(o)) return null
        persist(o)
        o
    }

    static persist(o) {
        def st = state(o)
        if (st.id == null) st.id = (sequence[o.class] += 1)
        store[o.class][st.id] = o
        write(o)
        hasMany(o.class).keySet().each { name ->
            st[name]?.each { item -> state(item).id == null ? (validate(item) && persist(item)) : write(item) }
        }
        true
    }

    static write(o) {
        def values = [:]
        fields(o.class).each { f ->
            def v = o."$f.name"
            values[f.name] = isDomain(v?.getClass()) ? v.id : (v instanceof Date ? v.time : v)
        }
        hasMany(o.class).keySet().each { name -> values[name] = state(o)[name]?.collect { it.id } }
        sql.execute('delete from DOMAIN_RECORD where CLS = ? and ID = ?', [o.class.name, o.id])
        sql.execute('insert into DOMAIN_RECORD (CLS, ID, DATA) values (?, ?, ?)', [o.class.name, o.id, JsonOutput.toJson(values)])
    }

    static fill(o, Map values) {
        fields(o.class).each { f ->
            def v = values[f.name]
            if (v == null) return
            o."$f.name" = isDomain(f.type) ? store[f.type][v as Long] : (f.type == Date ? new Date(v as long) : convert(v, f.type))
        }
        hasMany(o.class).each { name, type ->
            if (values[name] != null) state(o)[name] = values[name].collect { store[type][it as Long] }.findAll { it } as LinkedHashSet
        }
    }

    /**
     * Also drops the object from every hasMany set that can hold its class and rewrites those
     * owners, which GORM leaves to removeFrom calls before delete.
     */
    static delete(o) {
        if (o.id == null) return null
        store[o.class].remove(o.id)
        sql.execute('delete from DOMAIN_RECORD where CLS = ? and ID = ?', [o.class.name, o.id])
        store.each { c, objects ->
            hasMany(c).each { name, type ->
                if (type == o.class) objects.values().each { x -> if (state(x)[name]?.remove(o)) write(x) }
            }
        }
        null
    }
}

class ConstraintCollector {
    Map found

    def methodMissing(String name, args) {
        found[name] = args ? args[0] : [:]
    }
}
