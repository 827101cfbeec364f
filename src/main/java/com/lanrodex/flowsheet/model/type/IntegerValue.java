/*
 * Holds a whole number as text and serializes it as a JSON number under the key "iv", which
 * deserialize reads back.
 */
package com.lanrodex.flowsheet.model.type;

import org.json.JSONException;
import org.json.JSONObject;
import com.lanrodex.flowsheet.thirdparty.json.JSONStringer;
import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.io.Serializable;

public class IntegerValue extends SerializableValue implements Serializable {
	public IntegerValue() {
		super();
		this.setValue("");
	}

	/**
	 * Creates APV object with an empty value.
	 * 
	 * @param name
	 */
	public IntegerValue(final String name) {
		super(name);
		this.setValue("");
	}

	public IntegerValue(final String name, final Integer intValue) {
		super(name);
		this.setValue(intValue);
	}

	@Override
	public String serialize() throws OvidDomainException {
		final JSONStringer js = new JSONStringer();
		try {
			Integer iVal = new Integer(0);
			if (this.getValue() != null && this.getValue().length() > 0){
				try{
					// Empty or unparseable text, including a decimal such as "12.5", leaves 0 as
					// the serialized number.
					iVal = Integer.parseInt(this.getValue());
				} catch (NumberFormatException nfe){
					
				}
			}
			js.object().key("iv").value(iVal).endObject();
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
			// A non-integer in "iv" throws NumberFormatException from the Integer constructor.
			// Only JSON errors become OvidDomainException.
			Integer iVal = new Integer(jo.get("iv").toString());
			this.setValue(iVal);
		} catch (final JSONException ex) {
			throw new OvidDomainException(ex);
		}
	}
}
