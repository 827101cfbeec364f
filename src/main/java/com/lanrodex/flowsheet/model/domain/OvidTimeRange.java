/*
 * Describes a time window by an end date, a span, an interval and a current flag, and converts it
 * to and from JSON. toJSON serialises the four public fields by reflection, and fromJSON parses
 * them back, reading endDate from the text that Date.toString produces. The no-argument
 * constructor fills fixed defaults; NursingTaskListTimeSettings creates instances that way and
 * then overwrites them with fromJSON.
 */
package com.lanrodex.flowsheet.model.domain;

import org.json.JSONException;
import org.json.JSONObject;
import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.xml.bind.annotation.XmlElement;

public class OvidTimeRange implements Serializable{

	public boolean current;
	@XmlElement(name = "endDate", required = true)
	public Date endDate;
	public long span;
	public long interval;
			
	public OvidTimeRange(){
		setDefault();
	}
	
	public OvidTimeRange(boolean current,Date end, long span, long interval){
		this.current = current;
		this.endDate = end;
		this.span = span;
		this.interval = interval;
	}
	
	public JSONObject toJSON(){
		String[] names = {"current","endDate", "span", "interval"};
		// endDate goes into the JSON as a Date object, so its text form is Date.toString, which
		// keeps whole seconds only and drops milliseconds on a round trip.
		return new JSONObject(this, names);
	}
	
	public void fromJSON(String jsonString) throws OvidDomainException{
		if(jsonString == null){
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
	        this.current = jo.getBoolean("current");
	        // endDate is stored in the Date.toString() form, whose names are always English
	        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
	        // A missing key or a date in any other text form throws; both the JSON and the parse
	        // failure are wrapped in OvidDomainException.
	        this.endDate = sdf.parse(jo.get("endDate").toString());
	        this.span = jo.getLong("span");
	        this.interval = jo.getLong("interval");
        } catch (ParseException ex) {
	        throw new OvidDomainException(ex);
        } catch (JSONException ex) {
        	throw new OvidDomainException(ex);
        }
	}
	
	private void setDefault(){
		Calendar date = GregorianCalendar.getInstance();
		// Calendar months count from zero, so this sets 3 January of year 1 at midnight in the
		// default time zone.
		date.set(1,0,3,0,0,0);
		this.current = true;
		this.endDate = date.getTime();
		this.span = 432000000000L;
		this.interval = 432000000000L;
	} 
	
	public static void main(String[] args) throws OvidDomainException{
		// Builds a range, copies it through both fromJSON overloads and prints the three results
		// for comparison.
		OvidTimeRange otr = new OvidTimeRange(false, new Date(),1000000000,20000000);
		System.out.println(otr.toJSON());
		OvidTimeRange otr2 = new OvidTimeRange();
		otr2.fromJSON(otr.toJSON());
		OvidTimeRange otr3 = new OvidTimeRange();
		otr3.fromJSON(otr2.toJSON().toString());
		System.out.println(otr.toJSON());
		System.out.println(otr2.toJSON());
		System.out.println(otr3.toJSON());
		
	}
	
}
