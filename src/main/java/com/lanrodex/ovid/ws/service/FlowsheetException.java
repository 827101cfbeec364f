/*
 * Checked exception that carries either a plain message or a wrapped underlying cause.
 */
package com.lanrodex.ovid.ws.service;

public class FlowsheetException extends Exception {
	
	private static final long serialVersionUID = 2394598919740003280L;

	public FlowsheetException(String msg)
	{
		super(msg);
	}
	
	/**
	 * ctor
	 * @param e
	 */
	public FlowsheetException(Throwable e)
	{
		// Throwable takes its message from the cause's toString when the cause is non-null.
		super(e);
	}
}
