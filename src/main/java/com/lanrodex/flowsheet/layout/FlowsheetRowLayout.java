package com.lanrodex.flowsheet.layout;

import com.lanrodex.flowsheet.configuration.model.GraphStateType;
import com.lanrodex.flowsheet.model.type.SerializableValueContainer;
import com.lanrodex.flowsheet.model.type.StringValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A row of a flowsheet layout as the client shows it: a section, a sub-header or a reading row,
 * with the value type a reading of the row is entered in. Rows hold their children directly, and
 * each child records its parent's id.
 */
public class FlowsheetRowLayout implements Serializable {

    private String id;
    private String title;
    private String units;
    private FlowsheetDataType type;
    private String valueQualifier;
    private SerializableValueContainer valueType;
    private boolean cumulative;
    private boolean expanded;
    private GraphStateType graphState = GraphStateType.NONE;
    private boolean readOnly;
    private boolean dynamic;
    /**
     * Null until the row is added to a parent.
     */
    private String parentID;
    private Collection<FlowsheetRowLayout> children = new ArrayList<FlowsheetRowLayout>();

    public FlowsheetRowLayout(String id, String title, String units, FlowsheetDataType type, String valueQualifier,
            SerializableValueContainer valueType, boolean cumulative, boolean expanded, GraphStateType graphState,
            boolean readOnly, boolean dynamic) {
        this.id = id;
        this.title = title;
        this.units = units;
        this.type = type;
        this.valueQualifier = valueQualifier;
        this.valueType = valueType;
        this.cumulative = cumulative;
        this.expanded = expanded;
        this.graphState = graphState;
        this.readOnly = readOnly;
        this.dynamic = dynamic;
    }

    /**
     * A row with every flag false and graph state NONE.
     */
    public FlowsheetRowLayout(String id, String title, String units, FlowsheetDataType type, String valueQualifier,
            SerializableValueContainer valueType) {
        this(id, title, units, type, valueQualifier, valueType, false, false, GraphStateType.NONE, false, false);
    }

    /**
     * A row with an empty qualifier and a StringValue container, as sections and plain rows have.
     */
    public FlowsheetRowLayout(String id, String title, String units, FlowsheetDataType type, boolean cumulative,
            boolean expanded, GraphStateType graphState, boolean readOnly, boolean dynamic) {
        this(id, title, units, type, "", new SerializableValueContainer(new StringValue()), cumulative, expanded,
                graphState, readOnly, dynamic);
    }

    /**
     * A row with an empty qualifier, a StringValue container, every flag false and graph state
     * NONE.
     */
    public FlowsheetRowLayout(String id, String title, String units, FlowsheetDataType type) {
        this(id, title, units, type, false, false, GraphStateType.NONE, false, false);
    }

    /**
     * Appends the child and sets its parent id to this row's id.
     */
    public void add(FlowsheetRowLayout child) {
        child.parentID = id;
        children.add(child);
    }

    public boolean isParent() {
        return children.size() > 0;
    }

    /**
     * Returns the live list. Adding to it directly skips setting the child's parent id.
     */
    public Collection<FlowsheetRowLayout> getChildren() {
        return children;
    }

    public String getId() {
        return id;
    }

    public String getParentID() {
        return parentID;
    }

    public String getTitle() {
        return title;
    }

    public String getUnits() {
        return units;
    }

    public FlowsheetDataType getType() {
        return type;
    }

    public void setType(FlowsheetDataType type) {
        this.type = type;
    }

    public String getValueQualifier() {
        return valueQualifier;
    }

    public void setValueQualifier(String valueQualifier) {
        this.valueQualifier = valueQualifier;
    }

    public SerializableValueContainer getValueType() {
        return valueType;
    }

    public void setValueType(SerializableValueContainer valueType) {
        this.valueType = valueType;
    }

    public boolean getCumulative() {
        return cumulative;
    }

    public void setCumulative(boolean cumulative) {
        this.cumulative = cumulative;
    }

    public boolean getExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public GraphStateType getGraphState() {
        return graphState;
    }

    public void setGraphState(GraphStateType graphState) {
        this.graphState = graphState;
    }

    public boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean getDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    @Override
    public String toString() {
        return "id=[" + id + "] title=[" + title + "] type=[" + type + "] children=[" + children.size() + "]";
    }
}
