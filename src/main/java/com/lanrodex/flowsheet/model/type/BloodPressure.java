/*
 * Holds a blood pressure reading as a diastolic and a systolic integer, plus a display value in
 * "diastolic/systolic" form. The constructors and both setters rebuild that value, while the
 * string constructor and deserialize parse text back into the two numbers through setFromString.
 * serialize stores and returns the display value under the JSON key "bp", and deserialize reads
 * that key back, so a round trip of "82/101" restores both numbers.
 */
package com.lanrodex.flowsheet.model.type;

import org.json.JSONException;
import org.json.JSONObject;
import com.lanrodex.flowsheet.thirdparty.json.JSONStringer;
import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

public class BloodPressure extends SerializableValue implements Serializable {

	/**
	 * Both numbers start at 0 and stay there when only an empty value is ever set.
	 */
	private Integer diastolic = new Integer(0);
	private Integer systolic = new Integer(0);

	public BloodPressure() {
		super();
		this.setValue("");
	}

	/**
	 * Creates APV object with an empty value.
	 * 
	 * @param name
	 */
	public BloodPressure(final String name) {
		super(name);
		this.setValue("");
	}

	public BloodPressure(final String name, final Integer diastolic,
			final Integer systolic) {
		super(name);
		this.diastolic = diastolic;
		this.systolic = systolic;
		this.setValue(diastolic + "/" + systolic);
	}

	/**
	 * Creates APV object with a value string in d/s format (i.e. 82/101)
	 * 
	 * @param name
	 * @param value
	 * @throws OvidDomainException
	 */
	public BloodPressure(final String name, final String value)
			throws OvidDomainException {
		super(name);
		this.setFromString(value);
	}

	@XmlElement(name = "diastolic")
	public Integer getDiastolic() {
		return diastolic;
	}

	public void setDiastolic(final Integer value) {
		this.diastolic = value;
		setFromValues();
	}

	@XmlElement(name = "systolic")
	public Integer getSystolic() {
		return systolic;
	}

	public void setSystolic(final Integer value) {
		this.systolic = value;
		setFromValues();
	}

	@Override
	public String serialize() throws OvidDomainException {
		final JSONStringer js = new JSONStringer();
		try {
			js.object().key("bp").value(getValue()).endObject();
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
			this.setFromString(jo.get("bp").toString());
		} catch (final JSONException ex) {
			throw new OvidDomainException(ex);
		}
	}

	/**
	 * A null or empty string clears the value but leaves both numbers as they were. Any other text
	 * must split into exactly two parts: "82/101" gives diastolic 82 and systolic 101, while "82/"
	 * splits to one part and throws OvidDomainException. A non-numeric part throws
	 * NumberFormatException from the Integer constructor instead.
	 */
	private void setFromString(final String str) throws OvidDomainException {
		if (str == null || str.length() == 0) {
			this.setValue("");
			return;
		}
		final String[] vals = str.split("/");
		if (vals == null || vals.length != 2)
			throw new OvidDomainException("Invalid BloodPressureValue " + str);
		else {
			this.diastolic = new Integer(vals[0]);
			this.systolic = new Integer(vals[1]);
			this.setValue(diastolic + "/" + systolic);
		}
	}

	/**
	 * The value is left unchanged while either number is null.
	 */
	private void setFromValues() {
		if (null != systolic && null != diastolic) {
			this.setValue(diastolic + "/" + systolic);
		}
	}

	public static void main(String[] args) throws OvidDomainException {
		BloodPressure bp = new BloodPressure("x","100/22");
	}

}
