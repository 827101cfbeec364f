/*
 * Section entry that adds two flags, cumulative and dynamic, to the shared item fields.
 */
package com.lanrodex.flowsheet.configuration.model;

public class DisplayableSection extends DisplayableFlowsheetItem {

	private boolean cumulative = false; 
	private boolean dynamic = false;
	
	public DisplayableSection(Integer id, String name, String displayName,
			String type, String owner, String ownerType, boolean cumulative, boolean dynamic) {
		super(id, name, displayName, type, owner, ownerType);
		this.cumulative = cumulative;
		this.dynamic = dynamic;
	}
	
	/**
	 * Shorter form for sections that are neither cumulative nor dynamic. It delegates with both
	 * flags false, which matches the field defaults.
	 */
	public DisplayableSection(Integer id, String name, String displayName,
			String type, String owner, String ownerType) {
		this(id, name, displayName, type, owner, ownerType, false, false);
	}

	public boolean isCumulative() {
		return cumulative;
	}
	
	public boolean isDynamic() {
		return dynamic;
	}
}
