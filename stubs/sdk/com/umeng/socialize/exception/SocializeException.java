// Stand-in for the Umeng social SDK (not available here): the error handed to UMAuthListener.onError.
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {
	public SocializeException(String msg) {
		super(msg);
	}
}
