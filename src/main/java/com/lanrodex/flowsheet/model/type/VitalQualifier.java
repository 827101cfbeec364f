/*
 * A single-choice pick list that also carries an IEN string, set by either constructor from label
 * strings or from prepared SelectableItems. Selection, serialize, reset and deserialize come from
 * the parent list, and main runs a select, serialize, reset, deserialize round trip.
 */
package com.lanrodex.flowsheet.model.type;

import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.io.Serializable;
import java.util.Collection;

/**
 * Lets JAXB bind the PulseOxVitalQualifier subclass wherever this type appears.
 */
@javax.xml.bind.annotation.XmlSeeAlso({
    PulseOxVitalQualifier.class
})
public class VitalQualifier extends SinglePickList implements Serializable {

	/** Qualifier IEN. */
	private String ien;

	/** Parameterless constructor. */
	protected VitalQualifier() {
	}

	/** Parameterized constructor. */
	public VitalQualifier(String name, String ien, String [] qualifiers) {
		super(name, qualifiers);
		this.ien = ien;
	}

	/** Parameterized constructor. */
	public VitalQualifier(String name, String ien, Collection<SelectableItem> qualifiers) {
		super(name, qualifiers);
		this.ien = ien;
	}

	/** @return the ien */
	@javax.xml.bind.annotation.XmlElement(name = "ien")
	public String getIen() {
		return ien;
	}

	/** @param ien the ien to set */
	public void setIen(String ien) {
		this.ien = ien;
	}

	public static void main(String [] args) throws OvidDomainException {
		VitalQualifier vq = new VitalQualifier("Foo", "1", new String [] {"A", "B", "C"});
		vq.select(1);
		String s = vq.serialize();
		System.out.println(s);
		vq.reset();
		System.out.println(vq.serialize());
		vq.deserialize(s);
		System.out.println(vq.serialize());
	}
}
