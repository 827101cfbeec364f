/*
 * Mutable tree node for one layout element, which is a structural item or a medical event
 * depending on its type string. Children are attached through add, which stamps the parent's
 * current id onto the child. contains and isParentOf walk the subtree depth-first, matching by id.
 * Display attributes such as value container, units, cumulative, expanded, graph state and
 * read-only come mainly from the constructors.
 */
package com.lanrodex.flowsheet.configuration.model;

import com.lanrodex.flowsheet.model.type.SerializableValueContainer;
import com.lanrodex.flowsheet.model.type.StringValue;

import java.util.ArrayList;
import java.util.Collection;

public class FlowsheetLayout {

	public FlowsheetLayout() {
		
	}
	
	public FlowsheetLayout(Integer id, String name, String type, 
			String valueQualifier, SerializableValueContainer serializableValueContainer,
			String unitDescription, boolean cumulative,
			boolean expanded, GraphStateType graphState, 
			boolean readOnly, boolean dynamic) {
		this();
		this.id = id;
		this.name = name;
		this.type = type;
		this.valueQualifier = valueQualifier;
		this.serializableValueContainer = serializableValueContainer;
		this.unitsDescription = unitDescription;
		this.cumulative = cumulative;
		this.expanded = expanded;
		this.readOnly = readOnly;
		this.dynamic = dynamic;
		this.graphState = graphState;
	}
	
	/**
	 * Convenience form for a plain element: empty qualifier, a container wrapping a new
	 * StringValue, all flags false and graph state NONE.
	 */
	public FlowsheetLayout(Integer id, String name, String type, String unitDescription) {
		this(id, 
			name, 
			type, 
			"",
			new SerializableValueContainer(new StringValue()),
			unitDescription, 
			false, 
			false, 
			GraphStateType.NONE, 
			false, 
			false);
	}
	
	/**
	 * Copies this node's id into the child at attach time. A later setId on this node does not
	 * reach children already added, so set the id before adding.
	 */
	public void add(FlowsheetLayout child) {
		child.setParent(getId());
		children.add(child);
	}

	public Integer getId() {
		return id;
	}
	
	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public SerializableValueContainer getSerializableValueContainer() {
		return serializableValueContainer;
	}

	
	public void setSerializableValueContainer(SerializableValueContainer serializableValueContainer) {
		this.serializableValueContainer = serializableValueContainer;
	}

	public String getValueQualifier() {
		return valueQualifier;
	}
	
	public void setValueQualifier(String valueQualifier) {
		this.valueQualifier = valueQualifier;
	}

	public String getUnitsDescription() {
		return unitsDescription;
	}
	
	public void setUnitsDescription(String unitsDescription) {
		this.unitsDescription = unitsDescription;
	}
	
	public void setParent(Integer id) {
		this.parentID = id;
	}
	
	public boolean hasChildren() {
		return children != null && children.size() > 0;
	}
	
	/**
	 * Returns the field itself, so callers who change the collection change this node's children
	 * directly.
	 */
	public Collection<FlowsheetLayout> getChildren() {
		return children;
	}

	public boolean isCumulative() {
		return cumulative;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public GraphStateType getGraphState() {
		return graphState;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	@Override
	public String toString() {
		return "name=[" + name + "]" +
		" type = [" + type + "]" +
		" valueQualifier=[" + valueQualifier + "]" +
		" serializableValueContainer=[" + serializableValueContainer + "]" +
		" units = [" + unitsDescription + "]" +
		" hasChildren = [" + hasChildren() + "]" +
		" isCumulative = [" + isCumulative() + "]" +
		" isExpanded = [" + isExpanded() + "]" +
		" graphState = [" + graphState.toString() + "]" +
		" isReadOnly = [" + isReadOnly() + "]" +
		" isDynamic = [" + isDynamic() + "]";
	}
	
	/**
	 * A null type counts as structural. Any other type besides the three exact, case-sensitive
	 * names makes the node a medical event. For example, "Section" gives true, but "section" gives
	 * false and so counts as a medical event.
	 */
	public boolean isFlowsheetItem() {
		return type == null || type.equals("Flowsheet") ||
		type.equals("Section") || type.equals("SubSection");
	}
	
	public boolean isMedicalEvent() {
		return !isFlowsheetItem();
	}
	
	/**
	 * Depth-first search by id: returns true if this node or any descendant has the same id as
	 * layout. Every visited node needs a non-null id, or equals throws a NullPointerException.
	 */
	public boolean contains(FlowsheetLayout layout) {
		if(getId().equals(layout.getId())) {
			return true;
		}
		else if(hasChildren()) {
			for(FlowsheetLayout child : getChildren()) {
				if(child.contains(layout)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Runs the same id-based subtree search as contains, so a node also counts as the parent of
	 * itself.
	 */
	public boolean isParentOf(FlowsheetLayout layout) {
		if(getId().equals(layout.getId())) {
			return true;
		}
		else if(hasChildren()) {
			for(FlowsheetLayout child : getChildren()) {
				if(child.isParentOf(layout)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	private Integer id;
	private String name;
	private String type;
	private String valueQualifier;
	private SerializableValueContainer serializableValueContainer;
	private String unitsDescription;
	private boolean cumulative;
	private boolean expanded;
	private GraphStateType graphState = GraphStateType.NONE;
	private boolean readOnly;
	private boolean dynamic;
	/**
	 * Stays -1 until add attaches this node under a parent.
	 */
	private Integer parentID = -1;
	private Collection<FlowsheetLayout> children = new ArrayList<FlowsheetLayout>();

}
