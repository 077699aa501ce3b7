/*
 * A checked exception that SDK calls throw when they are handed a null callback.
 */
package com.yy.gamesdk.callbacks;

public class YYGameSDKCallbackNullException extends Exception {
	private static final long serialVersionUID = 1L;

	public YYGameSDKCallbackNullException() {
		super("callback must not be null");
	}
}
