/*
 * Checked exception that passes its message and cause to Exception unchanged.
 */
package com.zentetec.handlenews;

public class TotalFailureExpcetion extends Exception {
	private static final long serialVersionUID = 2503470584926322975L;

	
	public TotalFailureExpcetion(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	
	}
}
