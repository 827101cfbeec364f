/*
 * Adds a free-text document string to a selectable choice, which JAXB maps to the "document"
 * element through its getter.
 */
package com.lanrodex.flowsheet.model.type;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

/**
 * A choice that carries a note when selected, e.g. "Other: Reason".
 */
public class DocumentedSelectableItem extends SelectableItem implements Serializable {
	/**
	 * Starts empty, so the no-argument constructor leaves an empty document; the other constructor
	 * and the setter store whatever they are given, null included.
	 */
	private String document = "";

	protected DocumentedSelectableItem() {
	}

	public DocumentedSelectableItem(String item, boolean selected, String document) {
		super(item, selected);
		this.document = document;
	}

	@XmlElement(name = "document")
	public String getDocument() {
		return document;
	}

	public void setDocument(String document) {
		this.document = document;
	}
}
