package com.lanrodex.flowsheet.model.range;

/**
 * Marker interface for reference range types.
 */
public interface IsAReferenceRange 
{
	
}
