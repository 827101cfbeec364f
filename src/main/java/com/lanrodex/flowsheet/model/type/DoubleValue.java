/*
 * Holds a decimal number as text and serializes it as a JSON number under the key "dv", which
 * deserialize reads back into the value.
 */
package com.lanrodex.flowsheet.model.type;

import org.json.JSONException;
import org.json.JSONObject;
import com.lanrodex.flowsheet.thirdparty.json.JSONStringer;
import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

public class DoubleValue extends SerializableValue implements Serializable {
	
	/**
	 * Stays null unless a positive precision is passed. It is exposed only through the XML getter,
	 * and serialize does not use it.
	 */
	private Integer decimalsOfPrecision = null;
	
	public DoubleValue() {
		super();
		this.setValue("");
	}

	/**
	 * Creates APV object with an empty value.
	 * 
	 * @param name
	 */
	public DoubleValue(final String name) {
		super(name);
		this.setValue("");
	}

	public DoubleValue(final String name, final Double doubleValue) {
		super(name);
		// A null number skips setValue entirely.
		if (doubleValue != null) {
			this.setValue(doubleValue);
		}
	}
	
	public DoubleValue(final String name, final Double doubleValue, final Integer precision) {
		super(name);
		if (doubleValue != null) {
			this.setValue(doubleValue);
		}
		if (precision != null && precision > 0) {
			this.decimalsOfPrecision = precision;
		}
	}

	@Override
	public String serialize() throws OvidDomainException {
		final JSONStringer js = new JSONStringer();
		try {
			Double dVal = new Double(0);
			if (this.getValue() != null && this.getValue().length() > 0) {
				try {
					// Text that does not parse, such as "abc", keeps the 0.0 default, so serialize
					// writes 0.0 rather than failing.
					dVal = Double.parseDouble(this.getValue());
				} catch (NumberFormatException nfe) {

				}
			}
			js.object().key("dv").value(dVal).endObject();
			setSerializedValue(js.toString());
			return js.toString();
		} catch (final JSONException ex) {
			throw new OvidDomainException(ex);
		}
	}

	@Override
	public void deserialize(final String serializedValue)
			throws OvidDomainException {
		try {
			final JSONObject jo = new JSONObject(serializedValue);
			// Text in "dv" that is not a number throws NumberFormatException, which is not wrapped
			// in OvidDomainException.
			Double dVal = new Double(jo.get("dv").toString());
			this.setValue(dVal);
		} catch (final JSONException ex) {
			throw new OvidDomainException(ex);
		}
	}
	
	@XmlElement(name="decimalsOfPrecision")
	public Integer getDecimalsOfPrecision() {
		return decimalsOfPrecision;
	}
}
