/*
 * Flat path of four names placing a medical event within a flowsheet, section and subsection.
 * apply fills gaps from another path, and the sameXAs methods compare one level at a time by
 * string equality.
 */
package com.lanrodex.flowsheet.configuration.model;

public class SimpleFlowsheetLayout {
    
	public SimpleFlowsheetLayout(String flowsheet, String section, String subSection, String medicalEvent) {
        this.flowsheet = flowsheet;
        this.section = section;
        this.subSection = subSection;
        this.medicalEvent = medicalEvent;
	}
	
	/**
	 * Copies only flowsheet and section, and only where this object's value is null or empty.
	 * Subsection and medical event are never touched, and a null argument does nothing. Example:
	 * ("", "A", ...) applied with ("F", "B", ...) becomes ("F", "A", ...).
	 */
	public void apply(SimpleFlowsheetLayout layout) {
		if(layout == null) {
			return;
		}
		
		if(isEmpty(flowsheet)) {
		    flowsheet = layout.flowsheet;
		}
		
		if(isEmpty(section)) {
        	section = layout.section;
		}
	}
	
	/**
	 * Returns false when the argument or its flowsheet is null, so two null flowsheets never
	 * match. The section and subsection methods follow the same rule.
	 */
	public boolean sameSheetAs(SimpleFlowsheetLayout layout) {
		boolean isSame = false;
		
		if(layout != null && layout.getFlowsheet() != null && layout.getFlowsheet().equals(getFlowsheet())) {
			isSame = true;
		}

		return isSame;
	}
	
	public boolean sameSectionAs(SimpleFlowsheetLayout layout) {
        boolean isSame = false;
		
        if(layout != null && layout.getSection() != null && layout.getSection().equals(getSection())) {
                isSame = true;
        }

        return isSame;
        }


	public boolean sameSubSectionAs(SimpleFlowsheetLayout layout) {
        boolean isSame = false;

        if(layout != null && layout.getSubSection() != null && layout.getSubSection().equals(getSubSection())) {
                isSame = true;
        }

        return isSame;
    }

	public String getFlowsheet() {
	    return flowsheet;
	}
	
	public String getMedicalEvent() {
	    return medicalEvent;
	}
	
	public String getSection() {
		return section;
	}

	public String getSubSection() {
		return subSection;
	}
	
	public String toString() {
	    return "flowsheet==[" + flowsheet + "]" +
	           " section==[" + section + "]" +
	           " subSection==[" + subSection + "]" +
	           " medicalEvent==[" + medicalEvent + "]";
	}
	
	private boolean isEmpty(String value) {
		return value == null || value.length() <= 0;
	}
	
	private String flowsheet;
	private String section;
	private String subSection;
	private String medicalEvent;
}
