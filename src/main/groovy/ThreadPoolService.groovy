/*
 * Keeps started external processes in a fixed-size array sized by the thread.num.max setting or
 * 100; addOperationToPool executes an operation and stores its result in the first slot that is
 * empty or holds a finished process.
 */
import org.codehaus.groovy.grails.commons.ConfigurationHolder

class ThreadPoolService {

    boolean transactional = false

	def pool
	def maxNumber

	ThreadPoolService(){

		if(ConfigurationHolder.config.thread.num.max){
			// A non-numeric setting makes this parse throw.
			maxNumber = new Integer("${ConfigurationHolder.config.thread.num.max}")
		} else {
			maxNumber = 100
		}

		pool = new Process[maxNumber]
	}

	private findFreeCell(){
		Boolean find = false
		def i
		for(i = 0; i < maxNumber; i++){
			if(pool[i] == null || !pool[i].alive){
				find = true
				break
			}
		}
		if(find)
			return i
		else
			return null
	}

	def addOperationToPool(operation){

		def positionFound = findFreeCell()

		// With every slot taken, the operation is silently not executed.
		if(positionFound != null){
			pool[positionFound] = operation.execute()
		}

		return null
	}

	def getPool(){

		println pool[0]

		if(pool[0] == null){

			// fills an empty first cell with a listing process
			pool[0] = "ls /tmp".execute()
		}

		return pool
	}

}
