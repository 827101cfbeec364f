/*
 * A pick list entry: item text plus a settable selected flag.
 */
package com.lanrodex.flowsheet.model.type;

public interface IsASelectableItem
{
	public boolean getSelected();

	public String getItem();

	public void setSelected(boolean selected);
}
