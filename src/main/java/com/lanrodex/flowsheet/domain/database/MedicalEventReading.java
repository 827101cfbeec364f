package com.lanrodex.flowsheet.domain.database;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;

/**
 * One version of a reading of a medical event for a patient. Every change to a reading is stored
 * as a new version under the same id; version counts from 1 and versionCount tells how many
 * versions the reading has.
 */
public class MedicalEventReading implements Serializable {

	/**
	 * JAXB needs a no-argument constructor to create instances.
	 */
	protected MedicalEventReading() {

	}

	public MedicalEventReading(Integer id,
							String patientID,
							Integer medicalEventID,
							String medicalEventDisplayName,
							String value,
							String referenceRange,
							String abnormalIndication,
							Date readingDateTime,
							String comment,
							Integer version,
							Date versionTimestamp,
							Integer versionCount,
							String versionUserID,
							String versionUserName,
							boolean deleted) {
		this.id = id;
		this.patientID = patientID;
		this.medicalEventID = medicalEventID;
		this.medicalEventDisplayName = medicalEventDisplayName;
		this.value = value;
		this.referenceRange = referenceRange;
		this.abnormalIndication = abnormalIndication;
		this.readingDateTime = readingDateTime;
		this.comment = comment;
		this.version = version;
		this.versionTimestamp = versionTimestamp;
		this.versionCount = versionCount;
		this.versionUserID = versionUserID;
		this.versionUserName = versionUserName;
		this.deleted = deleted;
	}

	/**
	 * Copies every field of the given reading, its serialized value and note count included.
	 */
	protected MedicalEventReading(MedicalEventReading reading) {
		this(reading.id, reading.patientID, reading.medicalEventID, reading.medicalEventDisplayName,
			reading.value, reading.referenceRange, reading.abnormalIndication, reading.readingDateTime,
			reading.comment, reading.version, reading.versionTimestamp, reading.versionCount,
			reading.versionUserID, reading.versionUserName, reading.deleted);
		this.serializedValue = reading.serializedValue;
		this.noteCount = reading.noteCount;
	}

	@XmlElement(name = "id")
	public Integer getId() {
		return id;
	}

	@XmlElement(name = "patientID")
	public String getPatientID() {
		return patientID;
	}

	@XmlElement(name = "medicalEventID")
	public Integer getMedicalEventID() {
		return medicalEventID;
	}

	@XmlElement(name = "medicalEventDisplayName")
	public String getMedicalEventDisplayName() {
		return medicalEventDisplayName;
	}

	@XmlElement(name = "value")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@XmlElement(name = "serializedValue")
	public String getSerializedValue() {
		return serializedValue;
	}

	public void setSerializedValue(String serializedValue) {
		this.serializedValue = serializedValue;
	}

	@XmlElement(name = "referenceRange")
	public String getReferenceRange() {
		return referenceRange;
	}

	public void setReferenceRange(String referenceRange) {
		this.referenceRange = referenceRange;
	}

	@XmlElement(name = "abnormalIndication")
	public String getAbnormalIndication() {
		return abnormalIndication;
	}

	public void setAbnormalIndication(String abnormalIndication) {
		this.abnormalIndication = abnormalIndication;
	}

	@XmlElement(name = "readingDateTime")
	public Date getReadingDateTime() {
		return readingDateTime;
	}

	public void setReadingDateTime(Date readingDateTime) {
		this.readingDateTime = readingDateTime;
	}

	@XmlElement(name = "comment")
	public String getComment() {
		return comment;
	}

	@XmlElement(name = "version")
	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	@XmlElement(name = "versionTimestamp")
	public Date getVersionTimestamp() {
		return versionTimestamp;
	}

	@XmlElement(name = "versionCount")
	public Integer getVersionCount() {
		return versionCount;
	}

	@XmlElement(name = "versionUserID")
	public String getVersionUserID() {
		return versionUserID;
	}

	@XmlElement(name = "versionUserName")
	public String getVersionUserName() {
		return versionUserName;
	}

	@XmlElement(name = "deleted")
	public boolean isDeleted() {
		return deleted;
	}

	@XmlElement(name = "noteCount")
	public int getNoteCount() {
		return noteCount;
	}

	public void setNoteCount(int noteCount) {
		this.noteCount = noteCount;
	}

	public void incrementNoteCount() {
		noteCount++;
	}

	/**
	 * True when the reading has been changed at least once, that is it has more than one version.
	 */
	public boolean hasHistory() {
		return versionCount != null && versionCount.intValue() > 1;
	}

	/**
	 * Equal when the stored content is the same: id, patient, event, value, serialized value,
	 * reference range, abnormal indication, reading time and comment. Version data, the user, the
	 * display name and the note count take no part, so a reading that comes back unchanged
	 * equals the current version and gets no new one. A null text equals an empty one, since
	 * nulls are stored as empty strings, and times compare by instant, so a Timestamp read back
	 * equals the Date that was written.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof MedicalEventReading)) {
			return false;
		}
		MedicalEventReading other = (MedicalEventReading) obj;
		return same(id, other.id)
			&& same(patientID, other.patientID)
			&& same(medicalEventID, other.medicalEventID)
			&& sameText(value, other.value)
			&& sameText(serializedValue, other.serializedValue)
			&& sameText(referenceRange, other.referenceRange)
			&& sameText(abnormalIndication, other.abnormalIndication)
			&& sameText(comment, other.comment)
			&& (readingDateTime == null ? other.readingDateTime == null
				: other.readingDateTime != null && readingDateTime.getTime() == other.readingDateTime.getTime());
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 31 * hash + (id != null ? id.hashCode() : 0);
		hash = 31 * hash + (patientID != null ? patientID.hashCode() : 0);
		hash = 31 * hash + (medicalEventID != null ? medicalEventID.hashCode() : 0);
		hash = 31 * hash + (value != null ? value.hashCode() : 0);
		hash = 31 * hash + (readingDateTime != null ? Long.valueOf(readingDateTime.getTime()).hashCode() : 0);
		return hash;
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	private static boolean sameText(String a, String b) {
		return (a == null ? "" : a).equals(b == null ? "" : b);
	}

	@Override
	public String toString() {
		return "id=[" + id + "]" +
		" patientID=[" + patientID + "]" +
		" medicalEventID=[" + medicalEventID + "]" +
		" displayName=[" + medicalEventDisplayName + "]" +
		" value=[" + value + "]" +
		" serializedValue=[" + serializedValue + "]" +
		" referenceRange=[" + referenceRange + "]" +
		" abnormalIndication=[" + abnormalIndication + "]" +
		" readingDateTime=[" + readingDateTime + "]" +
		" comment=[" + comment + "]" +
		" version=[" + version + " of " + versionCount + "]" +
		" versionTimestamp=[" + versionTimestamp + "]" +
		" versionUser=[" + versionUserID + " " + versionUserName + "]" +
		" noteCount=[" + noteCount + "]" +
		" deleted=[" + deleted + "]";
	}

	private Integer id;
	private String patientID;
	private Integer medicalEventID;
	private String medicalEventDisplayName;
	private String value;
	private String serializedValue;
	private String referenceRange;
	private String abnormalIndication;
	private Date readingDateTime;
	private String comment;
	private Integer version;
	private Date versionTimestamp;
	private Integer versionCount;
	private String versionUserID;
	private String versionUserName;
	private boolean deleted;
	private int noteCount;
}
