/*
 * A named table of score rows whose stored state is just which items are selected. serialize
 * records, for each row with selections, the positions of its selected items. deserialize clears
 * all selections and sets them again from those positions, so the rows and their items must
 * already exist in the same order as when serialized. getValue renders each row's selected items
 * with their scores and a total over all rows. The two display flags are not part of the JSON.
 */
package com.lanrodex.flowsheet.model.type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.lanrodex.flowsheet.thirdparty.json.JSONStringer;
import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

public class ScoreTable extends SerializableValue implements Serializable {
	private boolean showRowTitles = false;
	private boolean allowMultiplePerRow = false;
	/**
	 * Order matters: serialize and deserialize refer to rows and items only by their position in
	 * iteration order.
	 */
	private Collection<ScoreRow> rows = new ArrayList<ScoreRow>();

	public ScoreTable() {
		super();
	}

	public ScoreTable(String name) {
		super(name);
	}

	@XmlElement(name = "allowMultiplePerRow")
	public boolean getAllowMultiplePerRow() {
		return allowMultiplePerRow;
	}

	public void setAllowMultiplePerRow(boolean allowMultiplePerRow) {
		this.allowMultiplePerRow = allowMultiplePerRow;
	}

	@XmlElement(name = "rows")
	public Collection<ScoreRow> getRows() {
		return rows;
	}

	public void setRows(Collection<ScoreRow> rows) {
		this.rows = rows;
	}

	public void add(ScoreRow scoreRow) {
		rows.add(scoreRow);
	}

	@XmlElement(name = "showRowTitles")
	public boolean getShowRowTitles() {
		return showRowTitles;
	}

	public void setShowRowTitles(boolean showRowTitles) {
		this.showRowTitles = showRowTitles;
	}

	public String serialize() throws OvidDomainException {
		try {
			resetSerialization();

			// Maps row position to the positions of its selected items; rows with nothing selected
			// get no entry.
			Map<Integer, ArrayList<Integer>> scoreMap = new HashMap<Integer, ArrayList<Integer>>();
			int scoreIdx = 0;
			int rowIdx = 0;
			for (ScoreRow row : rows) {
				// Item positions restart at 0 for each row, and selection alone decides, whether
				// or not a value was specified.
				scoreIdx = 0;
				for (ScoreItem scoreItem : row.getItems()) {
					if (scoreItem.getSelected()) {
						if (!scoreMap.containsKey(rowIdx)) {
							scoreMap.put(rowIdx, new ArrayList<Integer>());
						}
						scoreMap.get(rowIdx).add(scoreIdx);
					}
					scoreIdx++;
				}

				rowIdx++;
			}

			JSONStringer js = new JSONStringer();

			js.object().key("stbl");
			js.object();
			// With no selections at all the result is {"stbl":{}}. For the sample in main it is
			// {"stbl":{"sels":{"0":[0,2],"1":[0,2,3]}}}, with the key order following the HashMap.
			if (scoreMap.size() > 0) {
				js.key("sels").object();
				for (Integer key : scoreMap.keySet()) {
					js.key(key.toString()).value(scoreMap.get(key));
				}
				js.endObject();
			}
			js.endObject();
			js.endObject();

			setSerializedValue(js.toString());
			return getSerializedValue();
		} catch (JSONException ex) {
			throw new OvidDomainException(ex);
		}
	}

	public void deserialize(String serializedValue) throws OvidDomainException {
		try {
			// Clearing first means that items selected before but absent from the string end up
			// unselected.
			reset();

			JSONObject mjo = new JSONObject(serializedValue);
			JSONObject scoreTableJson = mjo.getJSONObject("stbl");
			// rows without selections are left out when serializing
			if (!scoreTableJson.has("sels")) {
				return;
			}
			JSONObject sels = scoreTableJson.getJSONObject("sels");
			JSONArray selectedIndexes;
			ScoreItem item;
			ScoreRow row;
			// Only keys 0 to rows.size()-1 are looked up, so extra keys in "sels" are ignored.
			for (int i = 0; i < rows.size(); i++) {
				if (!sels.has(Integer.toString(i))) {
					continue;
				}
				selectedIndexes = sels.getJSONArray(Integer.toString(i));
				row = (ScoreRow) rows.toArray()[i];
				for (int j = 0; j < selectedIndexes.length(); j++) {
					int idx = selectedIndexes.getInt(j);
					// An index past the end of the row's items throws
					// ArrayIndexOutOfBoundsException, which is not a JSONException and so is not
					// wrapped.
					item = (ScoreItem) row.getItems().toArray()[idx];
					item.setSelected(true);
				}
			}

		} catch (JSONException ex) {
			throw new OvidDomainException(ex);
		}
	}

	public void reset() {
		for (ScoreRow row : rows) {
			row.reset();
		}
	}

	public String getValue() {
		StringBuffer sb = new StringBuffer();

		// The "%d" is filled with the total after the loop, so a '%' in the names and titles that
		// go into the format string is doubled.
		sb.append(getName().replace("%", "%%") + ": [total: %d]");

		Integer total = new Integer(0);

		for (ScoreRow row : rows) {
			sb.append(" [" + row.getTitle().replace("%", "%%") + ": ");

			boolean firstItem = true;
			for (ScoreItem item : row.getItems()) {
				// Only selected items are listed and summed; a row with none selected still
				// appears as " [title: ]".
				if (item.getSelected()) {
					if (firstItem) {
						firstItem = false;
					} else {
						sb.append(",");
					}

					sb.append(item.getItem().replace("%", "%%") + "=" + item.getValue());

					total = total + item.getValue();
				}
			}
			sb.append("]");
		}
		// For the sample in main this gives "scoreTable: [total: 805] [scoreRow1: score item
		// 1=1,score item 3=4] [scoreRow1: score item A=100,score item C=300,score item D=400]".
		return String.format(sb.toString(), total);
	}

	public static void main(String args[]) throws OvidDomainException {
		ScoreTable scoreTable = new ScoreTable("scoreTable");

		Collection<ScoreItem> items = new ArrayList<ScoreItem>();
		items.add(new ScoreItem("score item 1", true, 1));
		items.add(new ScoreItem("score item 2", false, 4));
		items.add(new ScoreItem("score item 3", true, 4));

		ScoreRow sr = new ScoreRow("scoreRow1", items);

		scoreTable.add(sr);

		items = new ArrayList<ScoreItem>();
		items.add(new ScoreItem("score item A", true, 100));
		items.add(new ScoreItem("score item B", false, 200));
		items.add(new ScoreItem("score item C", true, 300));
		items.add(new ScoreItem("score item D", true, 400));

		sr = new ScoreRow("scoreRow1", items);

		scoreTable.add(sr);

		System.out.println(scoreTable.getValue());

		System.out.println(scoreTable.serialize());

		scoreTable.deserialize(scoreTable.serialize());
		System.out.println(scoreTable.serialize());
	}
}
