package com.lanrodex.flowsheet.model.type;

import org.json.JSONArray;
import org.json.JSONException;
import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;

/**
 * Ordered set of values that make up one reading. Serialized as a JSON array of the items'
 * serialized texts in item order, e.g. [{"iv":100},[{"pklst":{"sels":[1]}}]].
 */
public class SerializableValueContainer implements Serializable {

	private String name = "";
	private DirectionType direction = DirectionType.VERTICAL;
	// Order matters: element i of the serialized array belongs to item i.
	private Collection<SerializableValue> items = new ArrayList<SerializableValue>();

	public SerializableValueContainer() {
	}

	public SerializableValueContainer(SerializableValue serializableValue) {
		add(serializableValue);
	}

	public void add(SerializableValue serializableValue) {
		items.add(serializableValue);
	}

	@XmlElement(name = "items")
	public Collection<SerializableValue> getItems() {
		return items;
	}

	@XmlElement(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement(name = "direction")
	public DirectionType getDirection() {
		return direction;
	}

	public void setDirection(DirectionType direction) {
		this.direction = direction;
	}

	/**
	 * The items' values joined by ",", an empty or null value giving an empty part, e.g.
	 * "100,Choice 2,".
	 */
	public String getValue() {
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (SerializableValue item : items) {
			if (!first) {
				sb.append(",");
			}
			first = false;
			String v = item.getValue();
			sb.append(v == null ? "" : v);
		}
		return sb.toString();
	}

	public String serialize() throws OvidDomainException {
		// Each item's text goes in as it is, so its own key order is kept.
		StringBuffer sb = new StringBuffer("[");
		for (SerializableValue item : items) {
			if (sb.length() > 1) {
				sb.append(",");
			}
			String text = item.serialize();
			// An item with no serialized form (e.g. a template without a set) is written as "".
			sb.append(text == null || text.trim().length() == 0 ? "\"\"" : text);
		}
		return sb.append("]").toString();
	}

	/**
	 * Hands element i of the array to item i; items past the end of the array are left as they
	 * are. Returns the resulting value text.
	 */
	public String deserialize(String serializedValue) throws OvidDomainException {
		try {
			JSONArray ja = new JSONArray(serializedValue);
			int i = 0;
			for (SerializableValue item : items) {
				if (i >= ja.length()) {
					break;
				}
				item.deserialize(ja.get(i).toString());
				i++;
			}
			return getValue();
		} catch (JSONException ex) {
			throw new OvidDomainException(ex);
		}
	}
}
