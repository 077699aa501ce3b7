/*
 * Tells an UpdateListener how an update check ended.
 */
package com.yy.gamesdk.update;

public enum UpdateErrorCode {
	NO_NEW_VERSION,
	UPDATE_NOW,
	NOT_UPDATE_NOW,
	NETWORK_ERROR
}
