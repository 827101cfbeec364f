/*
 * Wraps a VitalQualifierSet as one named SerializableValue, so a group of qualifiers can sit in a
 * SerializableValueContainer beside ordinary values. serialize stores the set's output unchanged,
 * and deserialize, getValue and reset pass through to the set or its items, so the stored string
 * has exactly the set's format. main checks a qualifier's JSON and IEN, builds a two-qualifier
 * set, and round-trips it inside a container.
 */
package com.lanrodex.flowsheet.model.type;

import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.testng.Assert;

/**
 * A vital qualifier template is a SerializableValue that can contain multiple VitalQualifiers.
 */
public class VitalQualifierTemplate extends SerializableValue implements Serializable {

  /**List/set of vital qualifiers held by this template*/
  private VitalQualifierSet vitalQualifierSet = new VitalQualifierSet();

  /**
   * Keeps the empty set from the field initializer rather than null.
   */
  protected VitalQualifierTemplate() {
  }

  /** Parameterized constructor. */
  public VitalQualifierTemplate(String name) {
    super(name);
  }

  @javax.xml.bind.annotation.XmlElement(name = "vitalQualifierSet")
  public void setVitalQualifierSet(VitalQualifierSet vitalQualifierSet) {
    this.vitalQualifierSet = vitalQualifierSet;
  }

  public VitalQualifierSet getVitalQualifierSet() {
    return this.vitalQualifierSet;
  }

  /** {@inheritDoc} */
  @Override
  public String serialize() throws OvidDomainException {

    // A null set, reachable only through the setter, serializes as an empty string.
    if (vitalQualifierSet != null) {
      this.setSerializedValue(vitalQualifierSet.serialize());
    } else {
      this.setSerializedValue("");
    }

    return this.getSerializedValue();
  }

  /** {@inheritDoc} */
  @Override
  public String getValue() {
    if (vitalQualifierSet != null) {
      return vitalQualifierSet.getValue();
    } else {
      return "";
    }
  }

  @Override
  public void deserialize(String serializedValue) throws OvidDomainException {
    // Passes the string unchanged to the set, the inverse of serialize above.
    vitalQualifierSet.deserialize(serializedValue);
  }

  @Override
  public void reset() {
    super.reset();

    if (vitalQualifierSet != null) {
      // After the inherited reset, resets each qualifier in the set one by one, leaving the set's
      // membership as it is.
      for (SerializableValue v : vitalQualifierSet.getItems()) {
        v.reset();
      }
    }
  }

  public static void main(String [] args) throws OvidDomainException {
    // create a vital qualifier
    Collection<SelectableItem> list = new ArrayList<SelectableItem>();
    list.add(new VitalQualifierSelectableItem("Choice 1", "1"));
    list.add(new VitalQualifierSelectableItem("Choice 2", "2"));
    list.add(new VitalQualifierSelectableItem("Choice 3", "3"));
    list.add(new VitalQualifierSelectableItem("Choice 4", "4"));
    VitalQualifier vitalQualifier = new VitalQualifier("test2", "1", list);
    vitalQualifier.select(2);

    // select(2) is zero-based: the expected JSON records index 2, and the selected item is "Choice
    // 3", whose IEN is "3".
    Assert.assertEquals(vitalQualifier.serialize(), "{\"pklst\":{\"sels\":[2]}}");
    VitalQualifierSelectableItem item = (VitalQualifierSelectableItem)vitalQualifier.getSelectedItem();
    Assert.assertEquals(item.getIEN(), "3");

    VitalQualifierSet vqs = new VitalQualifierSet();
    vqs.add(vitalQualifier);

    // create a second vital qualifier
    vitalQualifier = new VitalQualifier("test2", "2", list);
    vitalQualifier.select(1);

    vqs.add(vitalQualifier);
    // A set serializes as a JSON array holding each member's pick-list JSON.
    Assert.assertEquals(vqs.serialize(), "[{\"pklst\":{\"sels\":[1]}},{\"pklst\":{\"sels\":[1]}}]");

    // create vitalqualifiertemplate
    VitalQualifierTemplate vitalQualifierTemplate = new VitalQualifierTemplate("VQT");
    vitalQualifierTemplate.setVitalQualifierSet(vqs);

    SerializableValueContainer svc = new SerializableValueContainer();
    IntegerValue pulseValue = new IntegerValue("Pulse");
    pulseValue.setValue(Integer.valueOf(100));
    svc.add(pulseValue);
    svc.add(vitalQualifierTemplate);

    System.out.println(svc.serialize());
    String s = svc.serialize();
    ((VitalQualifierTemplate) svc.getItems().toArray()[1]).reset();
    System.out.println(svc.serialize() + " : " + svc.getValue());

    // Restores from s, the string captured before the reset.
    svc.deserialize(s);
    svc.serialize();
    System.out.println(svc.getValue());
    System.out.println(svc.serialize());
  }

}
