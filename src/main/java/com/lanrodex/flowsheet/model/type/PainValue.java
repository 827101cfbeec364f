package com.lanrodex.flowsheet.model.type;

/**
 * Behaves exactly as IntegerValue; only the type tells the two apart.
 */
public class PainValue extends IntegerValue {
	public PainValue() {
		super();
		this.setValue("");
	}

	/**
	 * Creates APV object with an empty value.
	 * 
	 * @param name
	 */
	public PainValue(final String name) {
		super(name);
		this.setValue("");
	}

	public PainValue(final String name, final Integer intValue) {
		super(name);
		this.setValue(intValue);
	}
}
