/*
 * Names the two layout directions and maps loose spellings onto them.
 */
package com.lanrodex.flowsheet.model.type;

import java.util.HashMap;
import java.util.Map;

/**
 * Direction type
 */
public enum DirectionType {
	VERTICAL("VERTICAL"), HORIZONTAL("HORIZONTAL");
	private final String displayString;

	private DirectionType(final String type) {
		displayString = type;
	}

	/**
	 * Gets the name.
	 * 
	 * @return
	 */
	@Override
	public String toString() {
		return displayString;
	}
	
	private static Map<DirectionType, String[]> typeMap = new HashMap<DirectionType, String[]>(){{
		put(DirectionType.VERTICAL,new String[]{"VERTICAL","V","VERT"});
		put(DirectionType.HORIZONTAL,new String[]{"HORIZONTAL","H","HORIZON"});
	}};
	
	/**
	 * Gets the direction type by name; unrecognized names give VERTICAL.
	 * 
	 * @param type
	 * @return
	 */
	public static DirectionType fromString(final String type) {
		// Matching ignores case, so "h" or "Horizon" give HORIZONTAL. Null and unlisted text fall
		// through to this VERTICAL default.
		DirectionType returnType = DirectionType.VERTICAL;
		for (DirectionType key : typeMap.keySet()) {
			for (String value : typeMap.get(key)) {
				if (value.equalsIgnoreCase(type)) {
					returnType = key;
					// This ends only the inner loop and the outer one goes on, which has no effect
					// because no alias appears under both keys.
					break;
				}
			}
		}

		return returnType;
	}
    
}
