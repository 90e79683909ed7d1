/*
 * Reads script files from a configured folder and exposes their header tags and content.
 * scriptsList finds the files by extension. getScriptInformations pulls tag values out of one
 * file's text. getScript and getScriptFileName combine these to look a script up either by its
 * file name or by its @Name tag. The folder and extension come from the Grails configuration and
 * are shared by every method through generateFullFileName.
 */
import org.codehaus.groovy.grails.commons.ConfigurationHolder

/*
 * @name ScriptsService
 * @description It interacts between the user and the scripts directory and files. 
 */
class ScriptsService {

    /**
     * Grails reads this flag to run the service's methods outside a transaction.
     */
    boolean transactional = false

    /**
     * Read from the configuration once, when the service instance is created.
     */
    def scriptFolder = ConfigurationHolder.config.script.folder
    def scriptExt = ConfigurationHolder.config.script.extension
    /**
     * Each tag is searched for on its own in the file text, so the order of the tags in a file
     * does not matter.
     */
    def fileTags = ['@Name','@Author','@Type','@Description']

    /**
     * @name generateFullFileName
     * @description gets the name of the file and returns the full file name, with the configured script folder and extension.
     * @param name the script name, without path and extension.
     * @return The complete file name, with path and extension.
     */
    def generateFullFileName(name) {
        return "${scriptFolder}/${name}.${scriptExt}"
    }
    
    /**
     * @name getScript
     * @description gets the name of the script and returns a map containing all the informations of it.
     * @param fileName the script name, without path and extension.
     * @return A map containing the informations tags of the script (author, type, etc.) and its formatted content
     */
    def getScript(fileName) {
        def script = [:]
        def file = new File(generateFullFileName(fileName))
        // A name with path segments that resolves outside the script folder, or a missing file,
        // yields an empty map.
        if(isInScriptFolder(file) && file.exists()) { 
            getScriptInformations(file)?.each { key, value ->
                script[key] = value
            }
            script['@Content'] = util.HtmlParser.formatText(file.text)
        }
        return script
    }

    private boolean isInScriptFolder(File file) {
        // An empty name gives "folder/.ext", whose parent is the canonical script folder itself.
        def base = new File(generateFullFileName('')).absoluteFile.parentFile.canonicalFile
        return file.absoluteFile.parentFile.canonicalFile == base
    }
    /**
     * @name getScriptFileName
     * @description get script name (@Name tag value) and return the matching script file
     * @param fileName
     * @return The matching script file, or an empty string if none matches
     */
    def getScriptFileName(fileName) {
        def scriptList = scriptsList()
        def returnedFile = ''
        // Every file is scanned, so if several scripts share a @Name, the last one listed wins.
        scriptList?.each { file ->
            def informations = getScriptInformations(file)
            if ( informations['@Name']?.equals(fileName) ) {
                returnedFile = file
            }
        }
        return returnedFile
    }

    /**
     * @name getScriptInformations
     * @description This method extract the informational tags and puts it into a map.
     * @param fileName: The script file.
     * @return A map with the tags as keys (@Name, @Author, @Type, @Description) and the file name without extension as @ScriptID.
     */
    def getScriptInformations(fileName) {
        def informationMap = [:]
        def fileContent = fileName?.text
        fileTags.each { tag ->
            def tagInIndex = fileContent.indexOf(tag)
            // This finds the first newline at or after the tag; -1 means the tag is on the last
            // line.
            def tagOutIndex = fileContent.findIndexOf(tagInIndex) {  it == '\n' }
            if( tagInIndex != -1 ){
                tagInIndex += tag.size()
                
                // For "// @Name: Foo\n", the tag starts at 3, so the start becomes 8 and the
                // newline is at 13. The slice ": Foo\n" trims to ": Foo", and the colon strip then
                // gives "Foo".
                def extracted  = fileContent[tagInIndex..tagOutIndex]?.trim()
                if(extracted[0] == ':') {
                    extracted  = extracted[1..-1]?.trim()
                }
                informationMap["${tag}"] = extracted
            }
        }
        def name = fileName.getName()
        // This keeps the text before the first dot, so "my.script.groovy" gives "my".
        name = name[0..(name.indexOf('.') -1)]
        informationMap['@ScriptID'] = name
        return informationMap
    }
    /**
     * @name scriptsList
     * @description gets the configured script folder and make a list of all the files in it with the script extension.
     * @return list of script files.
     */
    def scriptsList() {
        def scriptDir = scriptFolder as File
        def scriptList = []
        // The extension is put into the regex as is, and ==~ must match the whole file name.
        scriptDir.listFiles({ dir, file -> file ==~ /.*?\.${scriptExt}/ } as FilenameFilter)
        .each { scriptList.add(it) }
        return scriptList
    }
    
    /**
     * Not implemented yet; returns null.
     */
    def runScript() {
    }
}
