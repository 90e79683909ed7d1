import java.security.MessageDigest

import org.codehaus.groovy.grails.commons.ConfigurationHolder

class BootStrap {
	def virtualMachineService
	def funcService

	def init = { servletContext ->
		/*
		 * This creates all the db elements, demo data only when the "demo" system property is set
		 */
		DbEntriesCreator.defaultData()
		def demo = System.getProperty("demo")
		println "DEMO ENV: " + demo
		if(demo)
			DbEntriesCreator.demoData()
		/*
		 * check certs params to be filled
		 */
		funcService.reloadCerts()
		/*
		 * check hw params to be filled
		 */
		def hardware_discover = ConfigurationHolder.config.hardware.discover
		println "hardware discover? " + hardware_discover
		if(hardware_discover == "true"){
		println "updating hardware table..."
		Machine.findAll("from Machine as m where m.hwInfo= null").each{
			println "machine "+it
			Map map = null
			try {
				map = funcService.executeDefinedCommand("",it,"hardware","info")
				 } catch (java.lang.Exception e) {
				 print "error: ${e}"
				 } catch (java.lang.NullPointerException e) {
				 print "errror"
				 }
			println map
		}
		}

		/*
		 * reads the configured login component
		 */
		def authenticationService = ConfigurationHolder.config.login.controller.ldapsystem
		if(authenticationService){

		}
	}
	def destroy = {
	}
	String cryptPassword(String password) {
		byte[] passwdBytes = password.getBytes()
		MessageDigest algorithm = MessageDigest.getInstance("MD5")
		algorithm.reset()
		algorithm.update(passwdBytes)
		byte[] messageDigest = algorithm.digest()
		def hexString = new StringBuffer()
		for(def i=0;i<messageDigest.length;i++) {
			hexString.append(Integer.toHexString(0xFF & messageDigest[i]))
		}
		return hexString.toString()
	}
}
