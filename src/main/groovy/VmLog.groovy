/**
 * VM用ログ情報を保持するドメインクラス。
 */
class VmLog {

	/**
	 * Validation rules checked when the record is validated or saved; among the listed fields only
	 * freeMemory and procPerc may be null, and machineName and status must also be non-blank.
	 */
	static constraints = {
		machineName (nullable : false, blank : false)
		hostMachine (nullable : false)
		status (nullable : false, blank : false)
		totalMemory (nullable : false)
		memoryPercentage (nullable : false)
		nrVirtProc (nullable : false)
		freeMemory (nullable : true)
		procPerc (nullable : true)
	}

	//ログの日時
	java.util.Date date
	//仮想マシンの名前
	java.lang.String machineName
	//仮想マシンが所属するホストマシン
	Machine hostMachine
	//仮想マシンのステータス
	java.lang.String status
	//仮想マシンの合計メモリサイズ
	java.lang.Long totalMemory

	//仮想マシンのメモリ使用率
	java.lang.Double memoryPercentage

	//仮想マシンのプロセッサ数
	java.lang.Integer nrVirtProc

	//仮想マシンの空きメモリ
	Long freeMemory
	//仮想マシンのプロセッサ負荷
	Long procPerc

	/**
	 * Shows only the persistent id, so an instance that has not been saved yet prints as "VmLog :
	 * null".
	 */
	String toString(){
		return "VmLog : $id"
	}
}
