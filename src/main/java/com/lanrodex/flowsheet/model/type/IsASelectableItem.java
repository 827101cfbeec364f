package com.lanrodex.flowsheet.model.type;

/**
 * Contract for a choice that has a display string and a selected flag.
 */
public abstract interface IsASelectableItem
{
	public abstract boolean getSelected();

	public abstract String getItem();

	public abstract void setSelected(boolean paramBoolean);
}
