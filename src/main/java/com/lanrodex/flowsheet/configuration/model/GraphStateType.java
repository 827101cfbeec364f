/*
 * Three graph display states with a lenient parser that maps several spellings onto each state and
 * falls back to NONE.
 */
package com.lanrodex.flowsheet.configuration.model;

import java.util.HashMap;
import java.util.Map;

public enum GraphStateType {
	NONE("NONE"),
	SELECTED("SELECTED"),
	ENABLED("ENABLED");

	private final String displayString;

	GraphStateType(String type) {
		this.displayString = type;
	}

	public String toString() {
		return displayString;
	}

	// Accepted spellings for each state, matched case-insensitively
	private static Map<GraphStateType, String[]> typeMap = new HashMap<GraphStateType, String[]>() {
		{
			put(GraphStateType.NONE, new String[]{"NONE", "no", "false"});
			put(GraphStateType.SELECTED, new String[]{"SELECTED", "select"});
			put(GraphStateType.ENABLED, new String[]{"ENABLED", "yes", "true"});
		}
	};

	/**
	 * Checks every spelling of every state, ignoring case, and stops at the first match. Input
	 * that matches nothing, including null, yields NONE. For example, "Yes" gives ENABLED and
	 * "maybe" gives NONE.
	 */
	public static GraphStateType fromString(String type) {
		GraphStateType returnType = GraphStateType.NONE;

		GraphStateCheckLoop:
			for(GraphStateType key : typeMap.keySet()) {
				for(String value : typeMap.get(key)) {
					if(value.equalsIgnoreCase(type)) {
						returnType = key;
						break GraphStateCheckLoop;
					}
				}
			}

		return returnType;
	}
}
