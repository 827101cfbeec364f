package com.lanrodex.flowsheet.model.type;

import java.util.Collection;

/**
 * The MultiPickList is a multi-select pick list, where a user may make
 * multiple selections and the selections may be doc'd with notes.
 *
 */
public class MultiPickList extends PickList
{

  /**
   * Protected no-arg form lets same-package code build an empty list and then fill it through
   * deserialize.
   */
  protected MultiPickList() {
  }
  public MultiPickList(String title, String[] choices) {
	super(title, choices);
  }

  public MultiPickList(String title, Collection<SelectableItem> choices) {
    super(title, choices);
  }

}
