/*
 * Holds integer resource-type codes; only ISSUE, with value 1, is defined.
 */
package com.zentetec.handlenews;

class ResourceType {

	/**
	 * ISSUE - 1
	 */
	public static final int ISSUE = 1;
}
