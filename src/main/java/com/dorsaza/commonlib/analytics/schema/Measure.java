/*
 * Fixed set of measure kinds, declared as plain constants with no fields or behaviour.
 */
package com.dorsaza.commonlib.analytics.schema;

public enum Measure {
	
	DURATION,
	
	USAGE,
	
	STATUS,
	
	LEVEL,
	
	UP,
	
	SELECTION,
	
	IN,
	
	OUT,
	
	SEARCH,
	
	CANCEL
}
