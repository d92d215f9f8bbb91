package priralio.mms.common;

// 자주사용하는 정적 변수를 모아 놓은곳. 
public class Def {
	/**
	 * Logger names are fixed strings shared across the program.
	 */
	static public String getLoggerName() {
		return "sys.log";
	}

	static public String getMsgLogger() {
		return "mms.log";
	}
}
