package com.lanrodex.flowsheet.model.type;

import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.BasicConfigurator;

/**
 * A vital qualifier set is a class that can be a Set of many VitalQualifiers.
 */
public class VitalQualifierSet extends SerializableValueContainer {

  /**
   * Qualifier sets are laid out horizontally by default, and both constructors set this.
   */
  public VitalQualifierSet() {
    this.setDirection(DirectionType.HORIZONTAL);
  }

  /** Parameterized constructor. */
  public VitalQualifierSet(SerializableValue serializableValue) {
    super(serializableValue);
    this.setDirection(DirectionType.HORIZONTAL);
  }

  /** {@inheritDoc} */
  @Override
  public String serialize() throws OvidDomainException {
    // Delegates unchanged to the container. The output is a JSON array of each qualifier's text,
    // e.g. [{"pklst":{"sels":[1]}},{"pklst":{"sels":[1]}}].
    return super.serialize();
  }

  /**
   * Builds a sample pulse oximetry qualifier set and prints its serialized forms.
   * @param args command line arguments
   */
  public static void main(String[] args) throws OvidDomainException {
    // Sets up console logging for the demonstration only.
    BasicConfigurator.configure();

    Collection<SelectableItem> items = new ArrayList<SelectableItem>();
    items.add(new VitalQualifierSelectableItem("NONE", "0"));
    items.add(new VitalQualifierSelectableItem("AEROSOL/HUMIDIFIED MASK", "12"));

    // create a vitalQualifierSet to base the vitalQualifierTemplate on
    VitalQualifierSet pulseOxSet = new VitalQualifierSet();
    pulseOxSet.setDirection(DirectionType.HORIZONTAL);

    // add a pulseox vital qualifier item - consider this is the only one for the set for this example
    PulseOxVitalQualifier pulseOxVitalQualifier =
        new PulseOxVitalQualifier(
            "METHOD",
            "5",
            Double.valueOf(0.0),
            Double.valueOf(0.0),
            items);
    // The set holds a single pulse oximetry qualifier whose two choices carry iens "0" and "12".
    pulseOxSet.add(pulseOxVitalQualifier);

    // create the vital qualifier template to be added to a serializablevaluecontainer
    VitalQualifierTemplate vitalQualifierTemplate = new VitalQualifierTemplate("Pulse Oximetry Reading");

    // add the vital qualified set to the vital qualifier template
    vitalQualifierTemplate.setVitalQualifierSet(pulseOxSet);

    // add the template to a serializabledValueContainer object (along with other serializablevalues) to contain overall values together
    SerializableValueContainer svc = new SerializableValueContainer(new IntegerValue("Pulse Oximetry"));
    svc.setDirection(DirectionType.HORIZONTAL);
    // The template sits in the container after the IntegerValue passed to the constructor.
    svc.add(vitalQualifierTemplate);

    System.out.println("pulseoxvitalqualifier: "+pulseOxVitalQualifier.serialize());
    System.out.println("pulseoxset: "+pulseOxSet.serialize());
    System.out.println("VQS: "+svc.serialize());
  }
}
