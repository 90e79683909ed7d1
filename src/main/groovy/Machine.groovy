/**
 * Models a machine with a unique host name, a type limited to a fixed list, optional hardware and
 * cluster links, and collections of tags and host machines that are each rendered as comma-joined
 * text.
 */
class  Machine {

    static PHYSICAL = 'PHYSICAL'
    static HOST = 'HOST'
    static GUEST = 'GUEST'
    static CLUSTERNODE  = 'CLUSTER-NODE'
    String hostName
    String ip
    /**
     * New machines default to PHYSICAL, which passes the type constraint.
     */
    String type = PHYSICAL
    HardwareInfo hwInfo = null
    static hasMany = [tags: Tag, hostMachines: Machine]
    Cluster hostCluster
    String virtualMachineName

    static constraints = {
        virtualMachineName nullable:true
        hostCluster nullable:true
        hwInfo nullable:true
        hostName blank:false, unique: true
        type inList: [PHYSICAL, HOST, GUEST]
    }

    // comma-separated list of the machine's tags
    def showTags(){
        def tagList =''
        tags?.each { tagList += "${it}," }
        // Drops the trailing comma, so tags a and b give "a,b"; with no tags or null tags the
        // empty string is returned.
        if(tagList !='') tagList = tagList.substring(0, tagList.length()-1)
        return tagList
    }

    // comma-separated list of the machine's hosts
    def showHosts(){
        def hostsList =''
        hostMachines?.each { hostsList += "${it}," }
        if(hostsList !='') hostsList = hostsList.substring(0, hostsList.length()-1)
        return hostsList
    }

    /**
     * showHosts renders each host machine through this, listing its host name followed by its ip
     * in parentheses.
     */
    public String toString(){
        "${hostName} (${ip})"

    }
    
}
