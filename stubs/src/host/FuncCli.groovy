// Stand-in for `func <host> call <module> <function> args`, Func's command line, whose managed
// machines can't be had here: every host is this machine. It prints what the response managers
// parse: command run really runs its command and prints [code, output, error]; service answers a
// status code kept in a state file; virt keeps its guests in a state file (target/func-state.json).
package host

import groovy.json.JsonOutput
import groovy.json.JsonSlurper

class FuncCli {
    static File stateFile = new File(System.getenv('FUNC_STATE') ?: 'target/func-state.json')

    static void main(String[] args) {
        if (args.length < 4 || args[1] != 'call') {
            System.err.println('usage: func <host> call <module> <function> [args]')
            System.exit(1)
        }
        def host = args[0], module = args[2], function = args[3]
        def rest = args.length > 4 ? args[4..-1].join(' ').trim() : ''
        def state = stateFile.exists() ? new JsonSlurper().parse(stateFile) : [services: [:], guests: [:]]
        def hostGuests = state.guests[host] ?: (state.guests[host] = [vm1: [state: 'running', memory: 262144, nrVirtCpu: 1],
                                                                     vm2: [state: 'shutdown', memory: 524288, nrVirtCpu: 2]])
        println(answer(module, function, rest, state.services, hostGuests))
        stateFile.parentFile?.mkdirs()
        stateFile.text = JsonOutput.toJson(state)
    }

    static String answer(String module, String function, String rest, Map services, Map guests) {
        if (module == 'hardware' && function == 'info') {
            def os = System.getProperties()
            return python([kernelVersion: os['os.version'], platform: os['os.arch'], memory: memoryKb().intdiv(1024), cpuMode: os['os.arch'],
                           selinux: 'disabled', numCpus: Runtime.runtime.availableProcessors()])
        }
        if (module == 'command' && function == 'run') {
            if (rest.contains('/var/log/dmesg') && !new File('/var/log/dmesg').exists()) {
                // this machine keeps no boot log: the stand-in host reports its memory as the kernel did
                return python([0, "Memory: ${memoryKb()}k/${memoryKb()}k available\n", ''])
            }
            def proc = ['bash', '-c', rest].execute()
            def out = new StringBuffer(), err = new StringBuffer()
            proc.waitForProcessOutput(out, err)
            return python([proc.exitValue(), out.toString(), err.toString()])
        }
        if (module == 'service' && function in ['status', 'start', 'stop']) {
            if (!rest) return python(['REMOTE_ERROR', 'TypeError', 'no service named'])
            if (function != 'status') services[rest] = function == 'start' ? '0' : '3'
            return function == 'status' ? (services[rest] ?: '3') : '0'
        }
        if (module == 'virt') {
            if (function == 'list_vms') return python(guests.keySet() as List)
            if (function == 'info') return python(guests)
            def guest = guests[rest]
            def next = [start: 'running', shutdown: 'shutdown', destroy: 'shutdown', pause: 'paused', unpause: 'running'][function]
            if (!guest || !next) return python(['REMOTE_ERROR', 'VirtException', "no guest ${rest} or function ${function}"])
            guest.state = next
            return '0'
        }
        python(['REMOTE_ERROR', 'ModuleNotFound', "${module}.${function}"])
    }

    static long memoryKb() {
        def line = new File('/proc/meminfo').readLines().find { it.startsWith('MemTotal:') }
        line ? line.split(/\s+/)[1] as long : 4194304L
    }

    // Python's literal form, as func prints its results
    static String python(value) {
        if (value instanceof Map) return '{' + value.collect { k, v -> python(k.toString()) + ': ' + python(v) }.join(', ') + '}'
        if (value instanceof List) return '[' + value.collect { python(it) }.join(', ') + ']'
        if (value instanceof Number) return value.toString()
        "'" + value.toString().replace('\\', '\\\\').replace("'", "\\'").replace('\n', '\\n') + "'"
    }
}
