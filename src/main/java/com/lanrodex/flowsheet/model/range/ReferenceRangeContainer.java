/*
 * Collects reference ranges of all kinds in insertion order and keeps a running count for each
 * kind. JAXB exposes the counts next to the list, together with has-flags derived from them. The
 * counts change only through add.
 */
package com.lanrodex.flowsheet.model.range;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;

public class ReferenceRangeContainer implements Serializable
{
	/**
	 * getReferenceRanges returns this list itself, so adding to it directly leaves the counters
	 * unchanged.
	 */
	private Collection<EventReferenceRange> referenceRanges = new ArrayList<EventReferenceRange>();
	private Integer generalReferenceRangeCount = new Integer(0);
	private Integer ageBasedReferenceRangeCount = new Integer(0);
	private Integer genderBasedReferenceRangeCount = new Integer(0);

	public ReferenceRangeContainer()
	{
	}

	public void add(EventReferenceRange referenceRange)
	{
		// A plain EventReferenceRange or a null argument matches none of the branches and is
		// stored without being counted.
		if (referenceRange instanceof GeneralReferenceRange)
		{
			this.generalReferenceRangeCount++;
		}
		else if (referenceRange instanceof AgeBasedReferenceRange)
		{
			this.ageBasedReferenceRangeCount++;
		}
		else if (referenceRange instanceof GenderBasedReferenceRange)
		{
			this.genderBasedReferenceRangeCount++;
		}

		this.referenceRanges.add(referenceRange);

	}

	@XmlElement(name = "generalReferenceRangeCount")
	public Integer getGeneralReferenceRangeCount()
	{
		return this.generalReferenceRangeCount;
	}

	@XmlElement(name = "genderBasedReferenceRangeCount")
	public Integer getGenderBasedReferenceRangeCount()
	{
		return this.genderBasedReferenceRangeCount;
	}

	@XmlElement(name = "ageBasedReferenceRangeCount")
	public Integer getAgeBasedReferenceRangeCount()
	{
		return this.ageBasedReferenceRangeCount;
	}

	/**
	 * Each getHas method gives JAXB an XML element for its flag and delegates to the matching has
	 * method, which tests whether its count is above zero.
	 */
	@XmlElement(name = "hasGeneralReferenceRange")
	public boolean getHasGeneralReferenceRange()
	{
		return hasGeneralReferenceRange();
	}

	public boolean hasGeneralReferenceRange()
	{
		return this.generalReferenceRangeCount > 0;
	}

	@XmlElement(name = "hasGenderBasedReferenceRange")
	public boolean getHasGenderBasedReferenceRange()
	{
		return hasGenderBasedReferenceRange();
	}

	public boolean hasGenderBasedReferenceRange()
	{
		return this.genderBasedReferenceRangeCount > 0;
	}

	@XmlElement(name = "hasAgeBasedReferenceRange")
	public boolean getHasAgeBasedReferenceRange()
	{
		return hasAgeBasedReferenceRange();
	}

	public boolean hasAgeBasedReferenceRange()
	{
		return this.ageBasedReferenceRangeCount > 0;
	}

	@XmlElement(name = "referenceRanges")
	public Collection<EventReferenceRange> getReferenceRanges()
	{
		return this.referenceRanges;
	}

}
