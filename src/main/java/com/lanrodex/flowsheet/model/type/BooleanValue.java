/*
 * Stores a yes/no answer as display text and serializes it as a JSON boolean under the key "bv".
 * parseValue maps text to TRUE, FALSE or null through the alias table, and both serialize and
 * deserialize go through it. On deserialize the value is rewritten as the first alias of the
 * parsed side.
 */
package com.lanrodex.flowsheet.model.type;

import org.json.JSONException;
import org.json.JSONObject;
import com.lanrodex.flowsheet.thirdparty.json.JSONStringer;
import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BooleanValue extends SerializableValue implements Serializable {

	public BooleanValue() {
		super();
		this.setValue("");
	}

	/**
	 * Creates APV object with an empty value.
	 * 
	 * @param name
	 */
	public BooleanValue(final String name) {
		super(name);
		this.setValue("");
	}

	public BooleanValue(final String name, final Boolean value) {
		super(name);
		String bv = "";
		// A null or FALSE argument stores "False".
		if (value == Boolean.TRUE) {
			bv = "Yes";
		} else {
			bv = "False";
		}
		this.setValue(bv);
	}

	/**
	 * Aliases for each side. The first entry of each array is the form that deserialize writes
	 * back.
	 */
	private static Map<Boolean, String[]> typeMap = new HashMap<Boolean, String[]>() {
		{
			put(Boolean.TRUE, new String[] { "Yes", "YES", "yes", "y", "Y",
					"1", "True", "TRUE", "true", "T", "t" });
			put(Boolean.FALSE, new String[] { "No", "NO", "no", "n", "N", "0",
					"False", "FALSE", "false", "F", "f" });
		}
	};

	@Override
	public String serialize() throws OvidDomainException {
		final JSONStringer js = new JSONStringer();
		try {
			Boolean bvalue = null;
			if (this.getValue() != null) {
				bvalue = parseValue(getValue());
			}
			js.object().key("bv").value(bvalue).endObject();
			setSerializedValue(js.toString());
			return js.toString();
		} catch (final JSONException ex) {
			throw new OvidDomainException(ex);
		}
	}

	/**
	 * Matching is exact and case-sensitive, so "Yes" and "y" give TRUE, while "yEs" or "maybe"
	 * give null.
	 */
	private Boolean parseValue(String booleanString) {
		for (String val : typeMap.get(Boolean.TRUE)) {
			if (val.equals(booleanString)) {
				return Boolean.TRUE;
			}
		}
		for (String val : typeMap.get(Boolean.FALSE)) {
			if (val.equals(booleanString)) {
				return Boolean.FALSE;
			}
		}
		return null;
	}

	@Override
	public void deserialize(final String serializedValue)
			throws OvidDomainException {
		try {
			final JSONObject jo = new JSONObject(serializedValue);
			// A JSON true reads back as "true", which is in the TRUE list. So a value stored as
			// "y" returns as "Yes" after a round trip, and "False" returns as "No".
			Boolean bVal = parseValue(jo.get("bv").toString());
			String dv = "";
			if (null != bVal) {
				dv = typeMap.get(bVal)[0];
			}
			this.setValue(dv);
		} catch (final JSONException ex) {
			throw new OvidDomainException(ex);
		}
	}

	public static void main(String[] args) throws JSONException {
		final JSONStringer js = new JSONStringer();
		js.object().key("arg").value(Boolean.TRUE).endObject();
		System.out.println(js.toString());
	}
}
