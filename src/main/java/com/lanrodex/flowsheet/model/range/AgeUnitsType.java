/*
 * Names the age units used by age-based ranges and maps free text to a unit through a table of
 * case-insensitive aliases. toString returns the lower-case display name rather than the constant
 * name.
 */
package com.lanrodex.flowsheet.model.range;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum of age units
 */
public enum AgeUnitsType
{
	YEARS("years"),
	MONTHS("months"),
	DAYS("days"),
	WEEKS("weeks");

	private final String displayString;
	
	AgeUnitsType(String type)
	{
		this.displayString = type;
	}
	
	@Override
	public String toString()
	{
		return this.displayString;
	}
	
	private static Map<AgeUnitsType, String[]> typeMap = new HashMap<AgeUnitsType, String[]>()
	{
		{
			put(YEARS, new String[] { "years", "Y", "yrs" });
			put(MONTHS, new String[] { "months", "M" });
			put(DAYS, new String[] { "days", "D" });
			put(WEEKS, new String[] { "weeks", "W", "wks", "wk" });
		}
	};
	
	public static AgeUnitsType fromString(String type)
	{
		// Unknown or null input falls back to YEARS; "hours" gives YEARS, while "Wks" matches an
		// alias and gives WEEKS. No alias appears under two units, so the HashMap's iteration
		// order does not change the result.
		AgeUnitsType returnType = YEARS;
		for (AgeUnitsType key : typeMap.keySet())
		{
			for (String value : typeMap.get(key))
			{
				if (value.equalsIgnoreCase(type))
				{
					returnType = key;
					break;
				}
			}
		}
		
		return returnType;
		
	}
}
