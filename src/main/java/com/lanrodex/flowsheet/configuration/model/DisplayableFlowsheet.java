/*
 * Read-only view of a top-level flowsheet entry. The shared identity and ownership fields go to
 * DisplayableFlowsheetItem, and five permission and state flags are fixed at construction and
 * exposed only through getters.
 */
package com.lanrodex.flowsheet.configuration.model;

public class DisplayableFlowsheet extends DisplayableFlowsheetItem {
	private boolean canAddSection;
	private boolean canAddReading;
	private boolean isActive;
	private boolean isMandatory;
	private boolean isVisible;

	/**
	 * The first six arguments pass unchanged to the superclass. The five flags are stored in the
	 * order they are given.
	 */
	public DisplayableFlowsheet(Integer id, String name, String displayName,
			String type, String owner, String ownerType,
			boolean canAddSection, boolean canAddReading, boolean isActive,
			boolean isMandatory, boolean isVisible) {
		super(id, name, displayName, type, owner, ownerType);
		this.canAddSection = canAddSection;
		this.canAddReading = canAddReading;
		this.isActive = isActive;
		this.isMandatory = isMandatory;
		this.isVisible = isVisible;
	}

	public boolean canAddReading() {
		return canAddReading;
	}

	public boolean canAddSection() {
		return canAddSection;
	}

	public boolean isActive() {
		return isActive;
	}

	public boolean isMandatory() {
		return isMandatory;
	}

	public boolean isVisible() {
		return isVisible;
	}
}
