// Stand-in for the analytics service's client library: a key and value added to an event.
package com.yy.sdk.report.entity;

public class ExtraInfo {
	public final String key;
	public final String value;

	public ExtraInfo(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
