/*
 * A titled row of score items whose JSON records, for each selected item that has a score, its
 * position in the row and its score. reset clears the selection of every item and keeps their
 * scores. ScoreTable reads the row's title and items directly to build its own JSON and text.
 */
package com.lanrodex.flowsheet.model.type;

import org.json.JSONException;
import com.lanrodex.flowsheet.thirdparty.json.JSONStringer;
import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;

public class ScoreRow extends SerializableValue implements Serializable {
	private String title;
	/**
	 * The title-and-items constructors copy the given items into this list; setItems instead keeps
	 * the caller's collection.
	 */
	private Collection<ScoreItem> items = new ArrayList<ScoreItem>();
	private String subtitle = "";

	public ScoreRow() {
		this.title = "";
		this.items = new ArrayList<ScoreItem>();
	}

	public ScoreRow(String title, Collection<ScoreItem> items) {
		super(title);
		this.title = title;
		this.items.addAll(items);
	}

	public ScoreRow(String title, String subtitle, Collection<ScoreItem> items) {
		this(title, items);
		this.subtitle = subtitle;
	}

	@XmlElement(name = "items")
	public Collection<ScoreItem> getItems() {
		return items;
	}

	public void setItems(Collection<ScoreItem> items) {
		this.items = items;
	}

	@XmlElement(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlElement(name = "subtitle")
	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String serialize() throws OvidDomainException {
		try {
			resetSerialization();

			JSONStringer js = new JSONStringer();

			// The "srow" object holds only the title; the index keys below are added after it
			// closes, at the outer level.
			js.object().key("srow");
			js.object().key("title").value(title).endObject();
			if (items.size() > 0) {
				Integer idx = 0;
				for (ScoreItem item : items) {
					// Only items that are both scored and selected are written, but idx advances
					// for every item, so keys stay positions in the row. With the sample items
					// (selected 1, unselected 4, selected 4) the result is
					// {"srow":{"title":"scoreRow"},"0":1,"2":4}.
					if (item.getValueSpecified()) {
						if (item.getSelected()) {
							js.key(idx.toString()).value(item.getValue());
						}
					}
					idx++;
				}
			}
			js.endObject();

			setSerializedValue(js.toString());
			return getSerializedValue();
		} catch (JSONException ex) {
			throw new OvidDomainException(ex);
		}
	}

	public void reset() {
		for (ScoreItem item : items) {
			item.reset();
		}
	}

	public static void main(String args[]) throws OvidDomainException {
		Collection<ScoreItem> items = new ArrayList<ScoreItem>();
		items.add(new ScoreItem("score item 1", true, 1));
		items.add(new ScoreItem("score item 2", false, 4));
		items.add(new ScoreItem("score item 3", true, 4));

		ScoreRow sr = new ScoreRow("scoreRow", items);

		System.out.println(sr.serialize());
	}
}
