package com.lanrodex.flowsheet.model.type;

import org.json.JSONException;
import org.json.JSONObject;
import com.lanrodex.flowsheet.thirdparty.json.JSONStringer;
import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.io.Serializable;

/**
 * Date and time value held as the text the client entered, stored as {"dtv":"..."}.
 */
public class DateTimeValue extends SerializableValue implements Serializable {

	public DateTimeValue() {
		super();
		this.setValue("");
	}

	/**
	 * Creates a value with no date.
	 * 
	 * @param name
	 */
	public DateTimeValue(final String name) {
		super(name);
		this.setValue("");
	}

	@Override
	public String serialize() throws OvidDomainException {
		final JSONStringer js = new JSONStringer();
		try {
			js.object().key("dtv").value(getValue()).endObject();
			setSerializedValue(js.toString());
			return js.toString();
		} catch (final JSONException ex) {
			throw new OvidDomainException(ex);
		}
	}

	@Override
	public void deserialize(final String serializedValue) throws OvidDomainException {
		try {
			final JSONObject jo = new JSONObject(serializedValue);
			// A missing key throws; JSON null reads back as no date.
			final Object v = jo.get("dtv");
			this.setValue(JSONObject.NULL.equals(v) ? "" : v.toString());
		} catch (final JSONException ex) {
			throw new OvidDomainException(ex);
		}
	}
}
