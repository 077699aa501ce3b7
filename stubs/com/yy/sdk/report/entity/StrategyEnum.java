// Stand-in for the analytics service's client library: when queued events are sent.
package com.yy.sdk.report.entity;

public enum StrategyEnum {
	STRATEGY_OF_IMMEDITALY
}
