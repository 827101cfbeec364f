/*
 * Checked exception for configuration failures, built from either a message or an underlying
 * cause.
 */
package com.lanrodex.flowsheet.configuration.model;

public class FlowsheetConfigurationException extends Exception {
	public FlowsheetConfigurationException(String msg) {
		super(msg);
	}
	
	public FlowsheetConfigurationException(Throwable reason) {
		super(reason);
	}
}
