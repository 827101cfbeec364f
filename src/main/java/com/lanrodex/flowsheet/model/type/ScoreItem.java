/*
 * A selectable choice that carries an integer score and a subtitle. valueSpecified records whether
 * a score was given, through the three- or four-argument constructor or setValue; ScoreRow writes
 * only the items where it is true.
 */
package com.lanrodex.flowsheet.model.type;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

public class ScoreItem extends SelectableItem implements Serializable {
	/**
	 * Defaults to 0, so an item built without a score adds 0 where ScoreTable sums values.
	 */
	private Integer value = new Integer(0);
	private boolean valueSpecified = false;
	private String subtitle = "";

	protected ScoreItem() {
	}

	public ScoreItem(String item, boolean selected, Integer value) {
		super(item, selected);
		this.value = value;
		valueSpecified = true;
	}

	public ScoreItem(String item, String subtitle, boolean selected,
			Integer value) {
		this(item, selected, value);
		this.subtitle = subtitle;
	}

	public ScoreItem(String item) {
		super(item);
	}

	@XmlElement(name = "value")
	public Integer getValue() {
		return value;
	}

	public void setValue(Integer value) {
		valueSpecified = true;
		this.value = value;
	}

	@XmlElement(name = "isValueSpecified")
	public boolean getValueSpecified() {
		return valueSpecified;
	}

	public void setValueSpecified(boolean valueSpecified) {
		this.valueSpecified = valueSpecified;
	}

	@XmlElement(name = "subtitle")
	public String getSubtitle() {
		return this.subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	/**
	 * Clears only the selection; the score and the valueSpecified flag stay.
	 */
	public void reset() {
		super.setSelected(false);
	}

}
