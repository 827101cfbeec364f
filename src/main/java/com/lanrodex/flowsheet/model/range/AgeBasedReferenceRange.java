/*
 * A reference range limited to an age band, given by optional low and high thresholds that each
 * carry their own unit, so a band such as 6 MONTHS to 2 YEARS can be expressed. It builds its base
 * range either by parsing text, which may throw OvidDomainException, or from an existing
 * ReferenceRange. It exposes the four age fields as JAXB elements, and the no-argument
 * constructor, which JAXB requires, leaves all four null.
 */
package com.lanrodex.flowsheet.model.range;

import com.lanrodex.flowsheet.domain.database.ReferenceRange;
import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

public class AgeBasedReferenceRange extends EventReferenceRange implements IsAReferenceRange, Serializable 
{
	private Integer ageLowThreshold = null;
	private Integer ageHighThreshold = null;
	private AgeUnitsType ageLowUnits = null;
	private AgeUnitsType ageHighUnits = null;
	
	public AgeBasedReferenceRange() {}

	public AgeBasedReferenceRange(String textRange, Integer ageLowThreshold, AgeUnitsType ageLowUnits, Integer ageHighThreshold, AgeUnitsType ageHighUnits) throws OvidDomainException
	{
		super(textRange);
		this.ageLowThreshold = ageLowThreshold;
		this.ageHighThreshold = ageHighThreshold;
		this.ageLowUnits = ageLowUnits;
		this.ageHighUnits = ageHighUnits;
	}
	
	public AgeBasedReferenceRange(ReferenceRange referenceRange, Integer ageLowThreshold, AgeUnitsType ageLowUnits, Integer ageHighThreshold, AgeUnitsType ageHighUnits)
	{
		// Copies the base range from an existing ReferenceRange instead of parsing text, so this
		// path declares no exception.
		super(referenceRange);
		this.ageLowThreshold = ageLowThreshold;
		this.ageHighThreshold = ageHighThreshold;
		this.ageLowUnits = ageLowUnits;
		this.ageHighUnits = ageHighUnits;
	}
	
	@XmlElement(name = "ageLowThreshold")
	public Integer getAgeLowThreshold()
	{
	    return ageLowThreshold;
	}

	@XmlElement(name = "ageHighThreshold")
	public Integer getAgeHighThreshold()
	{
	    return ageHighThreshold;
	}

	@XmlElement(name = "ageLowUnits")
	public AgeUnitsType getAgeLowUnits()
	{
	    return ageLowUnits;
	}

	@XmlElement(name = "ageHighUnits")
	public AgeUnitsType getAgeHighUnits()
	{
	    return ageHighUnits;
	}

}
