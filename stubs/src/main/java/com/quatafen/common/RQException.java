// Stand-in for the script engine's error type (not the engine itself).
package com.quatafen.common;

public class RQException extends RuntimeException {
	public RQException(String msg) {
		super(msg);
	}

	public RQException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
