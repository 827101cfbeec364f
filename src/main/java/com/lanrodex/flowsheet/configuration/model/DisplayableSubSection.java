/*
 * Subsection entry carrying only the shared item fields, with no extra state.
 */
package com.lanrodex.flowsheet.configuration.model;

public class DisplayableSubSection extends DisplayableFlowsheetItem {

	public DisplayableSubSection(Integer id, String name, String displayName,
			String type, String owner, String ownerType) {
		super(id, name, displayName, type, owner, ownerType);
	}

}
