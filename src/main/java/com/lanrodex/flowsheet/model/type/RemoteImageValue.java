/*
 * Represents an image by a full URL and a thumbnail URL, and moves both through nested JSON under
 * "imgurl". The constructor taking both URLs also passes the full URL to setValue, so getValue
 * reports it; the other constructors set the value to the empty string. serialize caches its
 * output through setSerializedValue, while deserialize and reset change only the two URL fields
 * beyond what the parent does.
 */
package com.lanrodex.flowsheet.model.type;

import org.json.JSONException;
import org.json.JSONObject;
import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

import org.testng.Assert;

public class RemoteImageValue extends SerializableValue implements
		Serializable {

	/**
	 * Null until set by the three-argument constructor or a setter; reset and deserialize replace
	 * them with empty strings.
	 */
	private String url = null;
	private String thumbnailUrl = null;

	public RemoteImageValue() {
		super();
		setValue("");
	}

	public RemoteImageValue(String name) {
		super(name);
		setValue("");
	}

	public RemoteImageValue(String name, String url, String thumbnailUrl) {
		super(name);
		setValue(url);
		this.url = url;
		this.thumbnailUrl = thumbnailUrl;
	}

	public String serialize() throws OvidDomainException {
		try {
			// {"imgurl":{"url":"abc","thumb":"xyz"}}
			JSONObject jo = new JSONObject();
			jo.accumulate("url", url);
			jo.accumulate("thumb", thumbnailUrl);

			JSONObject jmain = new JSONObject();
			jmain.accumulate("imgurl", jo);

			// The same text is stored and returned, so later getSerializedValue calls match this
			// result.
			setSerializedValue(jmain.toString());

			return jmain.toString();
		} catch (JSONException ex) {
			throw new OvidDomainException(ex);
		}
	}

	public void deserialize(String serializedValue) throws OvidDomainException {
		try {
			// Both fields are cleared first, so a string missing "imgurl", "url" or "thumb" leaves
			// them empty or only url filled when the OvidDomainException is thrown. The value
			// given to setValue is not touched here.
			url = "";
			thumbnailUrl = "";

			JSONObject jo = new JSONObject(serializedValue);
			JSONObject imgurl = jo.getJSONObject("imgurl");

			url = imgurl.getString("url");
			thumbnailUrl = imgurl.getString("thumb");

		} catch (JSONException ex) {
			throw new OvidDomainException(ex);
		}
	}

	public void reset() {
		super.reset();
		thumbnailUrl = "";
		url = "";
	}

	@XmlElement(name = "thumbnailUrl")
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailURL) {
		this.thumbnailUrl = thumbnailURL;
	}

	@XmlElement(name = "url")
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Self-check: serializing, resetting and deserializing must give back the same JSON and the
	 * same URLs.
	 */
	public static void main(String args[]) throws OvidDomainException {
		RemoteImageValue riv = new RemoteImageValue("EKG", "http://url",
				"http://thumbnail");
		String serial = riv.serialize();
		Assert.assertEquals(serial,
				"{\"imgurl\":{\"thumb\":\"http://thumbnail\",\"url\":\"http://url\"}}");

		Assert.assertEquals(riv.getValue(), "http://url");

		riv.reset();
		Assert.assertEquals(riv.getUrl(), "");

		riv.deserialize(serial);

		Assert.assertEquals(riv.serialize(), serial);

		Assert.assertEquals(riv.getUrl(), "http://url");
		Assert.assertEquals(riv.getThumbnailUrl(), "http://thumbnail");

	}
}
