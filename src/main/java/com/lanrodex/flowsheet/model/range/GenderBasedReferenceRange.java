/*
 * A reference range tied to one patient gender, built either by parsing text or from an existing
 * ReferenceRange. The gender is exposed as a JAXB element and stays null when the no-argument
 * constructor is used.
 */
package com.lanrodex.flowsheet.model.range;

import com.lanrodex.flowsheet.domain.database.ReferenceRange;
import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

public class GenderBasedReferenceRange extends EventReferenceRange implements IsAReferenceRange, Serializable 
{
	private GenderType gender;
	
	public GenderBasedReferenceRange(){}
	
	public GenderBasedReferenceRange(String textRange, GenderType gender) throws OvidDomainException
	{
		super(textRange);
		this.gender = gender;
	}
	
	public GenderBasedReferenceRange(ReferenceRange referenceRange, GenderType gender)
	{
		super(referenceRange);
		this.gender = gender;
	}
	
	@XmlElement(name = "gender")
	public GenderType getGender()
	{
	    return gender;
	}

}
