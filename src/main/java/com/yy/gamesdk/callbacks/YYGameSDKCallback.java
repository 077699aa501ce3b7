/*
 * Delivers one SDK call's outcome as an integer code and a typed payload.
 */
package com.yy.gamesdk.callbacks;

public interface YYGameSDKCallback<T> {
	void callback(int code, T data);
}
