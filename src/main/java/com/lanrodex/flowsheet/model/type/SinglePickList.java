package com.lanrodex.flowsheet.model.type;

import java.io.Serializable;
import java.util.Collection;

/**
 * The SinglePickList is a pick list where at most one choice is selected; selecting a choice
 * deselects the one selected before.
 *
 */
public class SinglePickList extends PickList implements Serializable {

	protected SinglePickList() {
	}

	public SinglePickList(String title, String[] choices) {
		super(title, choices);
	}

	public SinglePickList(String title, Collection<SelectableItem> choices) {
		super(title, choices);
	}

	/**
	 * Selects the given choice alone. An index at or beyond the size is ignored and keeps the
	 * current selection.
	 */
	@Override
	public void select(int idx) {
		if (getList().size() > idx) {
			deselectAll();
		}
		super.select(idx);
	}

	/**
	 * @return the selected choice, or null when none is selected
	 */
	public IsASelectableItem getSelectedItem() {
		for (IsASelectableItem item : getSelectedList()) {
			return item;
		}
		return null;
	}
}
