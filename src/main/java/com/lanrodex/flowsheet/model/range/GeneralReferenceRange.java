/*
 * A reference range with no condition beyond ReferenceRange; ReferenceRangeContainer tells it
 * apart from the other kinds only by its class.
 */
package com.lanrodex.flowsheet.model.range;

import com.lanrodex.flowsheet.domain.database.ReferenceRange;
import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.io.Serializable;

public class GeneralReferenceRange extends EventReferenceRange implements IsAReferenceRange, Serializable
{
	public GeneralReferenceRange(){}
	
	public GeneralReferenceRange(String textRange) throws OvidDomainException
	{
		super(textRange);
	}
	
	public GeneralReferenceRange(ReferenceRange referenceRange)
	{
		super(referenceRange);
	}
}
