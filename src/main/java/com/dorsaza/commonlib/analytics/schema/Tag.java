/*
 * Fixed set of tag keys; the crash handler uses NAME to label crash events with the exception
 * class.
 */
package com.dorsaza.commonlib.analytics.schema;

public enum Tag {

	ID,
	TYPE,
	EVENT,
	USER,
	NAME,
	MODULE,
	ACTIVITY,
	ORIGIN,
	TARGET,
	REASON,
	VIEW,
	ACTION,
	CLICK,
	SUCCESS
	
}
