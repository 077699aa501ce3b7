/*
 * Receives the one outcome of an UpdateHelp check, with the url, the error message or an empty
 * string.
 */
package com.yy.gamesdk.update;

public interface UpdateListener {
	void onUpdateComplete(UpdateErrorCode error, String errorDesc);
}
