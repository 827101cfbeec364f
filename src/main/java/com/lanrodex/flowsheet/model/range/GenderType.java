/*
 * Lists the two genders and resolves text such as "F" or "female", ignoring case, to a constant.
 */
package com.lanrodex.flowsheet.model.range;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum class for various types of allowed patient genders
 */
public enum GenderType
{
	MALE("male"),
	FEMALE("female");

	private final String displayString;
	
	GenderType(String type)
	{
		this.displayString = type;
	}
	
	@Override
	public String toString()
	{
		return this.displayString;
	}
	
	private static Map<GenderType, String[]> typeMap = new HashMap<GenderType, String[]>()
	{
		{
			put(MALE, new String[] { "male", "M" });
			put(FEMALE, new String[] { "female", "F" });
		}
	};
	
	public static GenderType fromString(String type)
	{
		// Any text that matches no alias, including null, yields MALE; "unknown" gives MALE and
		// "f" gives FEMALE.
		GenderType returnType = MALE;
		for (GenderType key : typeMap.keySet())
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
