/*
 * Integer result-code constants, gathered in one final class for shared reference.
 */
package jp.raltedex.choimobi.common;

public final class ResultCode {

	public static final int ETC_ERROR = 0;
	public static final int SUCCESS = 1;
	public static final int AUTENTICATE_ERROR = 400;
	
}
