package com.lanrodex.ovid.database.connection;

/**
 * Checked exception of the database layer: a connection that cannot be had, or a statement that
 * fails or does not do what was expected of it.
 */
public class OvidDatabaseException extends Exception {

	private static final long serialVersionUID = 4127830265394512187L;

	public OvidDatabaseException(String msg) {
		super(msg);
	}

	public OvidDatabaseException(Throwable e) {
		super(e);
	}
}
