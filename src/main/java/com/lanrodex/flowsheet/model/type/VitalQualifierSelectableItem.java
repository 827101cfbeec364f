package com.lanrodex.flowsheet.model.type;

import java.io.Serializable;

/**
 * Selectable item that also carries a qualifier IEN.
 */
public class VitalQualifierSelectableItem extends SelectableItem implements Serializable {

  /** Qualifier IEN. */
  private String ien;

  /** Parameterless constructor. */
  protected VitalQualifierSelectableItem() {}

  /** Parameterized constructor. */
  public VitalQualifierSelectableItem(String item, String ien, boolean selected) {
    super(item, selected);
    this.ien = ien;
  }

  /** Parameterized constructor. */
  public VitalQualifierSelectableItem(String item, String ien) {
    // Items built without a selection flag start unselected.
    this(item, ien, false);
  }

  /** @return the ien */
  @javax.xml.bind.annotation.XmlElement(name = "ien")
  public String getIEN() {
    return ien;
  }

  /** @param ien the ien to set */
  public void setIEN(String ien) {
    this.ien = ien;
  }

  /**
   * Clears only the selection; the item text and ien are kept.
   */
  public void reset() {
    super.setSelected(false);
  }
}
