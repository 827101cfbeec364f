package com.lanrodex.ovid.domain.ov;

/**
 * Checked exception of the domain layer: a value that cannot be read or written, or a domain
 * rule that does not hold.
 */
public class OvidDomainException extends Exception {

	private static final long serialVersionUID = -3018472619301738514L;

	public OvidDomainException(String msg)
	{
		super(msg);
	}

	/**
	 * Wraps the cause, e.g. a JSONException from parsing a serialized value.
	 * @param e
	 */
	public OvidDomainException(Throwable e)
	{
		super(e);
	}
}
