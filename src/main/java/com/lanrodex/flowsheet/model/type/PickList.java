/*
 * Models a list of choices in which any subset can be selected. Each selection may carry a
 * document text and extra detail from child entries tied to choice positions. Choices are
 * addressed by their position in the collection, and select, deselect, serialize and deserialize
 * all rely on that order. The display value is rebuilt from the selections on every getValue call.
 * serialize writes selections, documents and children as one JSON object that deserialize
 * restores, handling children first because selecting rebuilds the value from them.
 */
package com.lanrodex.flowsheet.model.type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.lanrodex.flowsheet.thirdparty.json.JSONStringer;
import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.testng.Assert;

/**
 * The PickList is the base for pick lists. Selections may be doc'd
 * with notes, and the value is a set of strings representing the
 * selected values of the pick list.
 *
 */
@SuppressWarnings("unchecked")
@XmlSeeAlso({ SinglePickList.class, MultiPickList.class })
public abstract class PickList extends SerializableValue
{

	// Order matters: positions in this collection are the indexes used by select, by the "sels"
	// array and by the child applies checks.
	private Collection<SelectableItem> choices = new ArrayList();
	// Child entries, each marking which choice positions it applies to.
	private Collection<PickListChild> children = new ArrayList();

	protected PickList() {
	}

	public PickList(String title) {
		super(title);
	}

	public PickList(String title, String[] choices) {
		this(title);
		for (String choice:choices){
			this.choices.add(new SelectableItem(choice));
		}
	}

	public PickList(String title, Collection<SelectableItem> choices) {
		this(title);
		this.choices.addAll(choices);
	}

	/**
	 * Adds a choice to the pick list choices collection
	 * 
	 * @param choice
	 */
	public void add(String choice){
		choices.add(new SelectableItem(choice));
	}

	/**
	 * Selects the given choice
	 * 
	 * @param idx
	 */
	public void select(int idx)
	{
		// An index at or beyond the size is ignored silently. A valid one updates the value
		// straight away.
		if (choices.size() > idx)
		{
			SelectableItem item = (SelectableItem)choices.toArray()[idx];
			item.setSelected(true);
			updateValue();
		}
	}

	/**
	 * Deselects the given choice
	 * 
	 * @param idx
	 */
	public void deselect(int idx)
	{
		if (choices.size() > idx)
		{
			SelectableItem item = (SelectableItem)choices.toArray()[idx];
			item.setSelected(false);
			updateValue();
		}
	}
	// Returns the choice at a position, or null when the position is past the end.
	private SelectableItem get(Integer idx)
	{
		if (choices.size() > idx)
		{
			return (SelectableItem)choices.toArray()[idx];
		}
		return null;
	}
	/**
	 * Get a String representation of the list state
	 */

	@Override
	public String getValue()
	{
		// The value is rebuilt on each read, so it reflects changes made to items or children
		// through the live collections.
		updateValue();
		return super.getValue();		
	}
	
	private void updateValue(){
		// Calls the superclass reset rather than this class's reset, which would also deselect
		// every choice and wipe the selections this loop reads.
		super.reset();		
		// Counts every choice, selected or not, so it is the position passed to child.applies.
		Integer i = 0;
		for (SelectableItem s:choices){
			if (s.getSelected()){
				String childInfo = "";
				if (this.hasChildren()){
					for (PickListChild child:this.getChildren()){
						if (child.applies(i)){
							// Each applicable child with a usable value overwrites childInfo, so
							// only the last one shows. A value like "a,b,," becomes "[a,b,,]" and
							// then "[a,b]".
							if (child.getValue()!= null && ! child.getValue().equalsIgnoreCase("null") && child.getValue().length() >=1){
								childInfo = "[" + child.getValue() + "]";
								childInfo = childInfo.replaceAll(",+]$","]");
								childInfo = childInfo.replaceAll(",$","]");					
							}
						}
					}
				}
				
				// Produces entries such as "other: Reason[a,b]" for a documented item and "item
				// 1[a,b]" for any other.
				if (s instanceof DocumentedSelectableItem){
					DocumentedSelectableItem documentable = (DocumentedSelectableItem)s;
						appendValue(s.getItem() + ": " + documentable.getDocument() + childInfo);
				} else {
					appendValue(s.getItem() + childInfo);
				}
			}
			i++;
		}
	}
	
	// Returns the live collection, so changes to it change this list.
	@XmlElement(name = "list")
	public Collection<SelectableItem> getList() {
		return choices;
	}

	public void setList(Collection<SelectableItem> list) {
		choices = list;
	}

	// Copies out the selected choices in list order.
	public Collection<IsASelectableItem> getSelectedList() {
		Collection<IsASelectableItem> chosen = new ArrayList();
		for (SelectableItem s : choices) {
			if (s.getSelected()) {
				chosen.add(s);
			}
		}
		return chosen;
	}

	protected void deselectAll() {
		for (IsASelectableItem choice:choices){
			choice.setSelected(false);
		}
	}

	// Besides super.reset and resetSerialization, this deselects every choice. The choices and
	// children themselves are kept.
	@Override
	protected void reset() {
		super.reset();
		this.resetSerialization();
		this.deselectAll();
	}

	// Builds JSON of the form {"pklst":{"sels":[1,3],"docs":{"3":"Reason"}},"children":[...]}.
	// "sels" holds the positions of the selected choices in order, and "docs" maps a position to
	// its document text. "docs" is left out when no selected item is documented, and "children" is
	// left out when there are none.
	@Override
	public String serialize() throws OvidDomainException {
		try {
			resetSerialization();
			int idx = 0;
			final JSONStringer js = new JSONStringer();
			js.object().key("pklst");
			final Collection<Integer> indexes = new ArrayList<Integer>();
			final Map<Integer, String> docs = new HashMap<Integer, String>();
			for (SelectableItem s : choices) {
				if (s.getSelected()) {
					indexes.add(idx);
					if (s instanceof DocumentedSelectableItem) {
						DocumentedSelectableItem documentable = (DocumentedSelectableItem) s;
						docs.put(idx, documentable.getDocument());
					}
				}
				idx++;
			}
			js.object();
			js.key("sels");
			js.value(indexes);
			if (docs.size() > 0) {
				js.key("docs").object();
				// Keys follow HashMap order, so with several documents their order in the output
				// is not fixed.
				for (Integer key : docs.keySet()) {
					js.key(key.toString()).value(docs.get(key));
				}
				js.endObject();
			}
			js.endObject();
			//attach children info
			if (hasChildren()){
				js.key("children").array();
				for (PickListChild child:children){  
					// Each child serializes itself to a string, which is parsed back so that it
					// nests as an object rather than as a quoted string.
					js.value(new JSONObject(child.serialize()));
				}
				js.endArray();
			}
			js.endObject();
			this.setSerializedValue(js.toString());
			return this.getSerializedValue();
		} catch (JSONException ex) {
			throw new OvidDomainException(ex);
		}

	}

	@Override
	public void deserialize(String serializedValue) throws OvidDomainException {
		try {
			// Clears earlier selections first, so that only the positions in "sels" end up
			// selected.
			reset();
			final JSONObject mjo = new JSONObject(serializedValue);
			//handle deserialization of children first
			JSONArray childArray = mjo.optJSONArray("children");
			// Existing children that have no entry in the array are left as they were.
			for (int i=0;childArray!=null && i<childArray.length();i++){
				// Serialized children are matched to existing children by position; a position
				// this list does not hold yet gets a new child.
				if (i >= this.getChildren().size()) {
					this.addChild(new PickListChild());
				}
				PickListChild plc = (PickListChild)this.getChildren().toArray()[i];
				plc.deserialize(childArray.getJSONObject(i).toString());
			}
			
			// "pklst" and its "sels" are required, and either one missing throws an
			// OvidDomainException after the children are already restored. "docs" and "children"
			// are optional.
			final JSONObject pickListJson = mjo.getJSONObject("pklst");
			final JSONArray sels = pickListJson.getJSONArray("sels");
			JSONObject docs = pickListJson.optJSONObject("docs");
			for (int i = 0; i < sels.length(); i++) {
				Integer selected = sels.getInt(i);
				// A doc entry requires the item at that index to be a DocumentedSelectableItem. Like
				// the selection, it is skipped for an index beyond the current choices.
				if (docs!=null && docs.opt(selected.toString()) != null && get(selected) != null) {
					DocumentedSelectableItem documentable = (DocumentedSelectableItem)get(selected);
					documentable.setDocument(docs.getString(selected.toString()));
				}
				// Selecting after the document is set means the rebuilt value already includes it.
				this.select(selected);

			}
		} catch (JSONException ex) {
			throw new OvidDomainException(ex);
		}
	}

	// Lists every choice, selected or not, joined by ", ", with ": document" after each documented
	// one.
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		for (IsASelectableItem s : this.getList()) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			if (s instanceof DocumentedSelectableItem) {
				DocumentedSelectableItem documentable = (DocumentedSelectableItem) s;
				sb.append(s +": " + documentable.getDocument());
			} else {
				sb.append(s);
			}
		}
		return sb.toString();
	}

	@XmlElement(name = "children")
	public Collection<PickListChild> getChildren() {
		return children;
	}

	public void setChildren(Collection<PickListChild> children) {
		this.children = children;
	}

	@XmlElement(name = "hasChildren")
	public boolean getHasChildren() {
		return hasChildren();
	}

	// Null-safe, so a null collection set through setChildren counts as no children.
	public boolean hasChildren() {
		return (children != null && children.size() > 0);
	}

	public void addChild(PickListChild child) {
		this.children.add(child);
	}
	// Exercises a single and a multi pick list, with a documented item and a child, and asserts
	// the JSON that a round trip yields.
	public static void main(String[] args) throws OvidDomainException, JSONException{
		Collection<SelectableItem> items = new ArrayList<SelectableItem>();
		items.add(new SelectableItem("choice 1"));
		items.add(new SelectableItem("choice 2"));
		items.add(new ScoreItem("score choice 3"));
		items.add(new DocumentedSelectableItem("other",false,""));
		SinglePickList pickList = new SinglePickList("test", items);
		pickList.select(1);
		pickList.select(2);
		pickList.select(3);
		if (pickList.getSelectedItem() instanceof DocumentedSelectableItem){
			DocumentedSelectableItem documentable = (DocumentedSelectableItem)pickList.getSelectedItem();
			documentable.setDocument("Reason");
		}
		
		
		
		System.out.println("---> " + pickList.serialize());
		pickList.deserialize(pickList.serialize());
		
		//Test pick list with child PLV.
		MultiPickList pickList2 = new MultiPickList("test",new String[]{"item 0","item 1","item 2","item 3","item 4","item 5","item 6","item 7","item 8"}){};
		pickList2.select(1);
		pickList2.select(2);
		pickList2.select(3);
		
		PickListChild pickListChild = new PickListChild();
		pickListChild.add(new StringValue("childOfPickList","pickListChildValue"));
		pickListChild.add(new StringValue("childOfPickList2","pickListChildValue2"));
		pickListChild.setApplyTo(1);
		pickListChild.setApplyTo(2);
		pickList2.addChild(pickListChild);
		System.out.println(pickListChild.serialize());
		System.out.println(pickList2.serialize());
		MultiPickList pickList3 = new MultiPickList();
		pickList3.deserialize(pickList2.serialize());
		Assert.assertEquals(pickList2.serialize(),"{\"pklst\":{\"sels\":[1,2,3]},\"children\":[{\"plc\":{\"applies\":[1,2],\"items\":[{\"sv\":\"pickListChildValue\"},{\"sv\":\"pickListChildValue2\"}]}}]}");
		// Deserializing the same text twice must still leave one child, since children are matched
		// by position rather than appended.
		pickList2.deserialize("{\"pklst\":{\"sels\":[1,2,3]},\"children\":[{\"plc\":{\"items\":[{\"sv\":\"pickListChildValue\"},{\"sv\":\"pickListChildValue2\"}],\"applies\":[1,2]}}]}");		
		pickList2.deserialize("{\"pklst\":{\"sels\":[1,2,3]},\"children\":[{\"plc\":{\"items\":[{\"sv\":\"pickListChildValue\"},{\"sv\":\"pickListChildValue2\"}],\"applies\":[1,2]}}]}");		
		Assert.assertEquals(pickList2.serialize(),"{\"pklst\":{\"sels\":[1,2,3]},\"children\":[{\"plc\":{\"applies\":[1,2],\"items\":[{\"sv\":\"pickListChildValue\"},{\"sv\":\"pickListChildValue2\"}]}}]}");
		Assert.assertEquals(pickList2.getChildren().size(),1);
		for (PickListChild plc:pickList2.getChildren()){
			Assert.assertEquals(plc.getApplicableIndexes().toString(), "[1, 2]");
		}
	}
}
