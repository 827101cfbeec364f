/*
 * Abstract base holding the six identity and ownership values shared by flowsheet, section and
 * subsection entries. Subclasses supply them through this constructor, and nothing here changes
 * them afterwards, so each instance keeps the values it was built with.
 */
package com.lanrodex.flowsheet.configuration.model;

public abstract class DisplayableFlowsheetItem {
	private Integer id;
	private String name;
	private String displayName;
	private String type;
	private String owner;
	private String ownerType;

	public DisplayableFlowsheetItem(Integer id, String name,
			String displayName, String type, String owner, String ownerType) {
		this.id = id;
		this.name = name;
		this.displayName = displayName;
		this.type = type;
		this.owner = owner;
		this.ownerType = ownerType;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getOwner() {
		return owner;
	}

	public String getOwnerType() {
		return ownerType;
	}

	public String getType() {
		return type;
	}

}
