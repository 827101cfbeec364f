package com.lanrodex.flowsheet.model;

import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's formats for times and dates, in the client's pattern letters. The default
 * constructor gives "HH:mm" and "dddd, dd MMMM yyyy".
 */
public class DateTimeFormats implements Serializable {

    public String timeFormat;
    public String dateFormat;

    public DateTimeFormats() {
        this("HH:mm", "dddd, dd MMMM yyyy");
    }

    public DateTimeFormats(String timeFormat, String dateFormat) {
        this.timeFormat = timeFormat;
        this.dateFormat = dateFormat;
    }

    public JSONObject toJSON() {
        String[] names = {"timeFormat", "dateFormat"};
        return new JSONObject(this, names);
    }

    /**
     * A null string leaves both formats as they were.
     */
    public void fromJSON(String jsonString) throws OvidDomainException {
        if (jsonString == null) {
            return;
        }
        try {
            fromJSON(new JSONObject(jsonString));
        } catch (JSONException ex) {
            throw new OvidDomainException(ex);
        }
    }

    public void fromJSON(JSONObject jo) throws OvidDomainException {
        try {
            String time = jo.getString("timeFormat");
            this.dateFormat = jo.getString("dateFormat");
            this.timeFormat = time;
        } catch (JSONException ex) {
            throw new OvidDomainException(ex);
        }
    }
}
