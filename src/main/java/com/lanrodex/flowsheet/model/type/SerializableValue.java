package com.lanrodex.flowsheet.model.type;

import org.json.JSONException;
import org.json.JSONObject;
import com.lanrodex.flowsheet.thirdparty.json.JSONStringer;
import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Base of the value types: a name, the value as display text and the last serialized text.
 * Subclasses write their own JSON form; a plain value is stored as {"val":"..."}.
 */
@XmlSeeAlso({ StringValue.class, IntegerValue.class, DoubleValue.class, BooleanValue.class,
		DateTimeValue.class, BloodPressure.class, RemoteImageValue.class, PickList.class,
		ScoreTable.class, SkinDescription.class, VitalQualifierTemplate.class })
public class SerializableValue implements Serializable {

	private String name = "";
	private String value = null;
	private String serializedValue = "";

	public SerializableValue() {
	}

	public SerializableValue(String name) {
		this.name = name;
	}

	@XmlElement(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement(name = "value")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Stores the text form of the object, e.g. an Integer 100 gives "100".
	 */
	public void setValue(Object value) {
		this.value = (value == null) ? null : value.toString();
	}

	/**
	 * Adds a part to the value text, parts separated by ", ".
	 */
	protected void appendValue(String part) {
		if (value == null || value.length() == 0) {
			value = part;
		} else {
			value = value + ", " + part;
		}
	}

	@XmlElement(name = "serializedValue")
	public String getSerializedValue() {
		return serializedValue;
	}

	public void setSerializedValue(String serializedValue) {
		this.serializedValue = serializedValue;
	}

	protected void resetSerialization() {
		serializedValue = "";
	}

	/**
	 * Clears the value text; the name is kept.
	 */
	protected void reset() {
		value = "";
	}

	public String serialize() throws OvidDomainException {
		try {
			JSONStringer js = new JSONStringer();
			js.object().key("val").value(getValue()).endObject();
			setSerializedValue(js.toString());
			return getSerializedValue();
		} catch (JSONException ex) {
			throw new OvidDomainException(ex);
		}
	}

	public void deserialize(String serializedValue) throws OvidDomainException {
		try {
			JSONObject jo = new JSONObject(serializedValue);
			// JSON null or a missing key reads back as "".
			setValue(jo.isNull("val") ? "" : jo.getString("val"));
		} catch (JSONException ex) {
			throw new OvidDomainException(ex);
		}
	}
}
