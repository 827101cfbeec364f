/*
 * Common base for the general, gender-based and age-based ranges that adds nothing to
 * ReferenceRange. Its @XmlSeeAlso makes JAXB aware of the three subclasses, so a collection typed
 * to this base can bind them.
 */
package com.lanrodex.flowsheet.model.range;

import com.lanrodex.flowsheet.domain.database.ReferenceRange;
import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlSeeAlso;

@XmlSeeAlso(
	{
		GeneralReferenceRange.class, 
		GenderBasedReferenceRange.class, 
		AgeBasedReferenceRange.class
	})
	public class EventReferenceRange extends ReferenceRange implements Serializable 
{
	
	public EventReferenceRange() {}

	public EventReferenceRange(String textRange) throws OvidDomainException 
	{
		super(textRange);
	}
	
	public EventReferenceRange(ReferenceRange referenceRange)
	{
		super(referenceRange);
	}

}
