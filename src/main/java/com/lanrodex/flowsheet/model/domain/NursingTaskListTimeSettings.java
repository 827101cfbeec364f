/*
 * Holds a choice between two time ranges, a standard one and a custom one, with a flag saying
 * which applies, and converts the set to and from JSON. Both constructors leave the two
 * OvidTimeRange fields non-null. The JSONObject form of fromJSON relies on this, because it fills
 * those existing objects in place instead of creating new ones. toJSON nests each range's own
 * JSON, and fromJSON hands each nested value back to OvidTimeRange.fromJSON.
 */
package com.lanrodex.flowsheet.model.domain;

import org.json.JSONException;
import org.json.JSONObject;
import com.lanrodex.ovid.domain.ov.OvidDomainException;

public class NursingTaskListTimeSettings{

	public boolean isStandard;
	public OvidTimeRange standard;
	public OvidTimeRange custom;
	
	
	public NursingTaskListTimeSettings(){
		setDefault();
	}
	
	public NursingTaskListTimeSettings(boolean isStandard, OvidTimeRange standard,OvidTimeRange custom){
		this.isStandard = isStandard;
		this.standard = standard;
		this.custom = custom;
		if(this.standard == null){
			this.standard = new OvidTimeRange();
		}
		if(this.custom == null){
			this.custom = new OvidTimeRange();
		}
	}
	

	public JSONObject toJSON() throws OvidDomainException{
		JSONObject jo;
		try {
			String[] names = {"isStandard","standard", "custom"};
			// The JSONObject(Object, String[]) constructor reads the named public fields by
			// reflection. The two ranges are then overwritten with their own toJSON output so that
			// their fields appear as nested objects.
			jo = new JSONObject(this, names);
			jo.put("standard", standard.toJSON());
			jo.put("custom", custom.toJSON());
		} catch (JSONException ex) {
			throw new OvidDomainException(ex);
		}
		return jo;
	}

	public void fromJSON(String jsonString) throws OvidDomainException{
		if(jsonString == null){
			// A null string leaves the current values untouched rather than resetting them to
			// defaults.
			return;
		}
		JSONObject jo;
		try {
	        jo = new JSONObject(jsonString);
	        fromJSON(jo);
        } catch (JSONException ex) {
			throw new OvidDomainException(ex);
        }
	}

	public void fromJSON(JSONObject jo) throws OvidDomainException{
		try {
	        
	        this.isStandard = jo.getBoolean("isStandard");
	        // A missing key here raises JSONException, which is wrapped below; errors inside a
	        // nested range come back already wrapped by OvidTimeRange.
	        this.standard.fromJSON(jo.getString("standard"));
	        this.custom.fromJSON(jo.getString("custom"));
        } catch (JSONException ex) {
        	throw new OvidDomainException(ex);
        }
	}
	
	private void setDefault(){
		isStandard = true;
		standard = new OvidTimeRange();
		custom = new OvidTimeRange();
	}
	
	
	public static void main(String[] args) throws OvidDomainException{
		// Passing nulls exercises the constructor's replacement with default ranges; the object is
		// then copied through both fromJSON overloads and all three are printed for comparison.
		NursingTaskListTimeSettings ntlSettings = new NursingTaskListTimeSettings(true,null,null);
		System.out.println(ntlSettings.toJSON());
		NursingTaskListTimeSettings ntlSettings2 = new NursingTaskListTimeSettings();
		ntlSettings2.fromJSON(ntlSettings.toJSON());
		NursingTaskListTimeSettings ntlSettings3 = new NursingTaskListTimeSettings();
		ntlSettings3.fromJSON(ntlSettings2.toJSON().toString());
		System.out.println(ntlSettings.toJSON());
		System.out.println(ntlSettings2.toJSON());
		System.out.println(ntlSettings3.toJSON());
		
	}
	
}
