/*
 * Holds one pick-list choice, its text and a selected flag, both read by JAXB through the getters;
 * only the flag can change after construction.
 */
package com.lanrodex.flowsheet.model.type;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

/**
 * A pick-list choice: its text and whether it is selected.
 */
public class SelectableItem implements IsASelectableItem, Serializable {
	private String item = "";
	private boolean selected = false;

	/**
	 * Keeps the field defaults: empty text, not selected.
	 */
	protected SelectableItem() {
	}

	public SelectableItem(String item) {
		this(item, false);
	}

	public SelectableItem(String item, boolean selected) {
		this.item = item;
		this.selected = selected;
	}

	@XmlElement(name = "item")
	public String getItem() {
		return item;
	}

	@XmlElement(name = "selected")
	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public String toString() {
		return item;
	}
}
