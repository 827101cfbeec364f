package com.lanrodex.flowsheet.domain.database;

import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlElement;

/**
 * The normal, abnormal and critical low-high bounds of a reading, any of which may be null when
 * not given. The text form lists the ranges in that order, each as "low-high", separated by
 * commas, for example "60-100" or "60-100,50-110,40-120"; a missing range is left empty, as in
 * "90-140,80-150" or "12-20,,8-30", and so is a missing bound, as in "-140".
 */
public class ReferenceRange implements Serializable {

	private static final Pattern RANGE = Pattern.compile("^\\s*(\\d*\\.?\\d*)\\s*-\\s*(\\d*\\.?\\d*)\\s*$");

	public ReferenceRange() {

	}

	public ReferenceRange(Double normalLow, Double normalHigh) {
		this(normalLow, normalHigh, null, null, null, null);
	}

	public ReferenceRange(Double normalLow, Double normalHigh, Double abnormalLow, Double abnormalHigh,
			Double criticalLow, Double criticalHigh) {
		this.normalLow = normalLow;
		this.normalHigh = normalHigh;
		this.abnormalLow = abnormalLow;
		this.abnormalHigh = abnormalHigh;
		this.criticalLow = criticalLow;
		this.criticalHigh = criticalHigh;
	}

	/**
	 * Parses the text form. Null or blank text gives a range with no bounds.
	 * @throws OvidDomainException when the text is not in the text form
	 */
	public ReferenceRange(String textRange) throws OvidDomainException {
		if (textRange == null || textRange.trim().length() == 0) {
			return;
		}
		String[] ranges = textRange.split(",", -1);
		if (ranges.length > 3) {
			throw new OvidDomainException("Reference range [" + textRange + "] has more than three ranges");
		}
		Double[] bounds = new Double[6];
		for (int i = 0; i < ranges.length; i++) {
			if (ranges[i].trim().length() == 0) {
				continue;
			}
			Matcher m = RANGE.matcher(ranges[i]);
			if (!m.matches() || ".".equals(m.group(1)) || ".".equals(m.group(2))) {
				throw new OvidDomainException("Reference range [" + textRange + "] is not of the form low-high");
			}
			bounds[2 * i] = toDouble(m.group(1));
			bounds[2 * i + 1] = toDouble(m.group(2));
		}
		this.normalLow = bounds[0];
		this.normalHigh = bounds[1];
		this.abnormalLow = bounds[2];
		this.abnormalHigh = bounds[3];
		this.criticalLow = bounds[4];
		this.criticalHigh = bounds[5];
	}

	/**
	 * Copies the bounds, name and qualifier.
	 */
	public ReferenceRange(ReferenceRange referenceRange) {
		this(referenceRange.normalLow, referenceRange.normalHigh, referenceRange.abnormalLow,
			referenceRange.abnormalHigh, referenceRange.criticalLow, referenceRange.criticalHigh);
		this.name = referenceRange.name;
		this.qualifier = referenceRange.qualifier;
	}

	private static Double toDouble(String text) {
		return text.length() == 0 ? null : Double.valueOf(text);
	}

	@XmlElement(name = "normalLow")
	public Double getNormalLow() {
		return normalLow;
	}

	@XmlElement(name = "normalHigh")
	public Double getNormalHigh() {
		return normalHigh;
	}

	@XmlElement(name = "abnormalLow")
	public Double getAbnormalLow() {
		return abnormalLow;
	}

	@XmlElement(name = "abnormalHigh")
	public Double getAbnormalHigh() {
		return abnormalHigh;
	}

	@XmlElement(name = "criticalLow")
	public Double getCriticalLow() {
		return criticalLow;
	}

	@XmlElement(name = "criticalHigh")
	public Double getCriticalHigh() {
		return criticalHigh;
	}

	/**
	 * The population the range is for, such as "Adult".
	 */
	@XmlElement(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Tells apart ranges of one event, such as "Systolic" and "Diastolic" for a blood pressure.
	 */
	@XmlElement(name = "qualifier")
	public String getQualifier() {
		return qualifier;
	}

	public void setQualifier(String qualifier) {
		this.qualifier = qualifier;
	}

	/**
	 * The text form, with trailing missing ranges left out; "" when no bound is set.
	 */
	@XmlElement(name = "textRange")
	public String getTextRange() {
		String[] ranges = { range(normalLow, normalHigh), range(abnormalLow, abnormalHigh), range(criticalLow, criticalHigh) };
		int last = ranges.length - 1;
		while (last >= 0 && ranges[last].length() == 0) {
			last--;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= last; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(ranges[i]);
		}
		return sb.toString();
	}

	private static String range(Double low, Double high) {
		if (low == null && high == null) {
			return "";
		}
		return bound(low) + "-" + bound(high);
	}

	private static String bound(Double d) {
		if (d == null) {
			return "";
		}
		return d.doubleValue() == Math.rint(d.doubleValue()) ? Long.toString(d.longValue()) : d.toString();
	}

	private Double normalLow;
	private Double normalHigh;
	private Double abnormalLow;
	private Double abnormalHigh;
	private Double criticalLow;
	private Double criticalHigh;
	private String name;
	private String qualifier;
}
