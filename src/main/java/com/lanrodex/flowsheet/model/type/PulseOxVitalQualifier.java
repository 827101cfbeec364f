/*
 * Extends a vital qualifier with two numbers, a flow rate and a concentration, both 0.0 until set.
 * serialize adds them as "flow" and "con" to the JSON object the parent produces and caches the
 * combined text. deserialize lets the parent read the string first and then reads the two numbers
 * from it. reset and getValue likewise call the parent before handling the two extra fields.
 */
package com.lanrodex.flowsheet.model.type;

import org.json.JSONException;
import org.json.JSONObject;
import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;

public class PulseOxVitalQualifier extends VitalQualifier {
	private Double flowRate = new Double(0.0);
	private Double concentration = new Double(0.0);
	
	protected PulseOxVitalQualifier() {
		super();
	}
	public PulseOxVitalQualifier(String name, String ien, Double flowRate, Double concentration, String[] qualifiers) {
		super(name, ien, qualifiers);
		
		this.flowRate = flowRate;
		this.concentration = concentration;
	}
	public PulseOxVitalQualifier(String name, String ien, Double flowRate, Double concentration, Collection<SelectableItem> qualifiers) {
		super(name, ien, qualifiers);
		
		this.flowRate = flowRate;
		this.concentration = concentration;
	}
	
	@XmlElement(name="concentration")
	public Double getConcentration() {
		return concentration;
	}
	public void setConcentration(Double concentration) {
		this.concentration = concentration;
	}
	@XmlElement(name="flowRate")
	public Double getFlowRate() {
		return flowRate;
	}
	public void setFlowRate(Double flowRate) {
		this.flowRate = flowRate;
	}
	
	public String serialize() throws OvidDomainException {
		try {
			// The parent's output must be JSON object text for the extra keys to be added; the
			// combined string is also stored through setSerializedValue.
			JSONObject jo = new JSONObject(super.serialize());
			jo.accumulate("flow", flowRate);
			jo.accumulate("con", concentration);
			
			String serial = jo.toString();
			
			setSerializedValue(serial);
			
			return serial;
		} catch (JSONException ex) {
			throw new OvidDomainException(ex);
		}
	}
	
	public void deserialize(String serializedValue) throws OvidDomainException {
		try {
			// The parent state is restored before the two numbers are read, so if "flow" or "con"
			// is missing, the JSONException arrives after the parent part has already changed.
			super.deserialize(serializedValue);
			
			JSONObject jo = new JSONObject(serializedValue);
			flowRate = jo.getDouble("flow");
			concentration = jo.getDouble("con");
		} catch (JSONException ex) {
			throw new OvidDomainException(ex);
		}
	}
	public void reset() {
		super.reset();
		concentration = new Double(0.0);
		flowRate = new Double(0.0);
	}
	public String getValue() {
		String v = super.getValue();
		// With a flow of 50.0 and a concentration of 100.0, this appends
		// ",FlowRate:50.0,Concentration:100.0" to the parent's text.
		v += ",FlowRate:"+this.flowRate+",Concentration:"+this.concentration;
		return v;
	}
	
	
	public static void main(String args[]) throws OvidDomainException {
		PulseOxVitalQualifier pox = new PulseOxVitalQualifier("test","1",50.0,100.0,new String[] {"A","B","C"});
		
		pox.select(2);
		String s = pox.serialize();
		System.out.println(s);
		pox.reset();
		System.out.println(pox.serialize());
		pox.deserialize(s);
		System.out.println(pox.serialize());
		System.out.println(pox.getValue());
	}
}
