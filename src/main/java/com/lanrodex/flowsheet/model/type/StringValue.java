/*
 * Holds a single text value and stores it as JSON of the form {"sv":"text"}, with deserialize
 * reading the same key back and turning a null, "null" or empty entry into an empty string.
 */
package com.lanrodex.flowsheet.model.type;

import org.json.JSONException;
import org.json.JSONObject;
import com.lanrodex.flowsheet.thirdparty.json.JSONStringer;
import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.io.Serializable;

public class StringValue extends SerializableValue implements Serializable {

	/** Parameterless constructor. */
	public StringValue() {
	}


	/** Parameterized constructor. */
	public StringValue(String name, String value) {
		super(name);
		this.setValue(value);
	}


	/** {@inheritDoc} */
	public String serialize() throws OvidDomainException {

		JSONStringer js = new JSONStringer();

		try {

			//{"sv":"..."}

			js.object()
			.key("sv")
			.value(this.getValue())
			.endObject();

			this.setSerializedValue(js.toString());

			return js.toString();

		} catch (JSONException ex) {
			throw new OvidDomainException(ex);
		}
	}


	/** {@inheritDoc} */
	public void deserialize(String serializedValue) throws OvidDomainException {

		try {

			JSONObject jo = new JSONObject(serializedValue);

			//{"sv":"..."}

			Object v = jo.get("sv");

			// The "sv" key must be present or get throws first. JSON null, the text "null" in any
			// letter case, and an empty string all become "", so {"sv":"NULL"} loads as empty.
			if (! jo.isNull("sv") && v != null && ! "null".equalsIgnoreCase(v.toString()) && v.toString().length() >= 1) {
				this.setValue(v);

			} else {
				this.setValue("");
			}

		} catch (JSONException ex) {
			throw new OvidDomainException(ex);
		}
	}

}
