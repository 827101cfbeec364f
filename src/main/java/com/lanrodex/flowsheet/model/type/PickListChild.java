/*
 * Holds a group of serializable values plus a set of integer indexes it applies to, and answers
 * whether any given index is in that set. serialize wraps the index set and the parent container's
 * own JSON array under a "plc" key. deserialize reads that shape back, merging the indexes and
 * passing the items array to the parent.
 */
package com.lanrodex.flowsheet.model.type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.lanrodex.flowsheet.thirdparty.json.JSONStringer;
import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;

public class PickListChild extends SerializableValueContainer  {
	/**
	 * setApplyTo keeps this free of duplicates, but setApplicableIndexes stores the caller's
	 * collection as given.
	 */
	private Collection<Integer> applicableIndexes = new ArrayList<Integer>();

	public PickListChild() {
		super();
	}
	public PickListChild(SerializableValue serializableValue) {
		super(serializableValue);
	}

	@XmlElement(name="applicableIndexes")
	public Collection<Integer> getApplicableIndexes() {
		return applicableIndexes;
	}
	public void setApplicableIndexes(Collection<Integer> indexes) {
		applicableIndexes = indexes; 
	}
	public boolean applies(Integer index) {
		return applicableIndexes.contains(index);
	}
	/**
	 * Returns true as soon as one element is in the set; an empty array gives false.
	 */
	public boolean applies(Integer[] indexes) {
		for (Integer index : indexes) {
			if (applies(index)) {
				return true;
			}
		}
		
		return false;
	}
	public boolean applies(Collection<Integer> indexes) {
		for (Integer index : indexes) {
			if (applies(index)) {
				return true;
			}
		}
		
		return false;
	}
	/**
	 * Adds the index only when it is absent, so calling this twice with 1 leaves a single 1.
	 */
	public void setApplyTo(Integer index) {
		if (!applicableIndexes.contains(index)) {
			this.applicableIndexes.add(index);
		}
	}
	@Override
 	public String serialize() throws OvidDomainException {
		try {
			JSONStringer js = new JSONStringer();
			
			js.object();
				js.key("plc");
				js.object();
					js.key("applies");
					js.value(getApplicableIndexes());
					
					js.key("items");
					// The parent's output must parse as JSON array text; anything else raises
					// JSONException, which is rethrown as OvidDomainException.
					js.value(new JSONArray(super.serialize()));
				js.endObject();
			js.endObject();
			
			return js.toString();
		} catch (JSONException ex) {
			throw new OvidDomainException(ex);
		}
		
	}
	@Override
	public String deserialize(String serializedString) throws OvidDomainException {
		try {
			JSONObject jo = new JSONObject(serializedString);
			JSONObject plcJson = jo.getJSONObject("plc");
			
			JSONArray applyJson = plcJson.getJSONArray("applies");
			for (int i = 0; i < applyJson.length(); i++) {
				setApplyTo(applyJson.getInt(i));
			}
			
			super.deserialize(plcJson.getJSONArray("items").toString());
			return "";
		} catch (JSONException ex) {
			throw new OvidDomainException(ex);
		}
	}
	/**
	 * Round-trips a sample; after it deserializes its own output the indexes stay {1,2} because
	 * duplicates are skipped.
	 */
	public static void main(String args[]) throws OvidDomainException {
		PickListChild plc = new PickListChild();
		plc.setName("hi");
		plc.add(new StringValue("x1","v1"));
		plc.add(new StringValue("x2","v2"));
		SinglePickList spl = new SinglePickList("x3",new String[] {"a","b","c"});
		spl.select(0);
		plc.add(spl);
		
		plc.setApplyTo(1);
		plc.setApplyTo(2);
		
		System.out.println(plc.serialize());
		
		plc.setName("foo");
		plc.deserialize(plc.serialize());
		System.out.println(plc.serialize());
	}
}
