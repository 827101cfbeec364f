package com.lanrodex.flowsheet.model;

import com.lanrodex.flowsheet.domain.database.MedicalEventReading;
import com.lanrodex.flowsheet.model.type.SerializableValueContainer;
import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * A reading together with the value container its serialized value is read into. The container
 * is the template of the reading's event; the reading's own value is the serialized value.
 */
public class SerializableEventReading extends MedicalEventReading {

    private static Logger logger = Logger.getLogger(SerializableEventReading.class);

    private SerializableValueContainer serializableValueContainer;

    /**
     * JAXB needs a no-argument constructor to create instances.
     */
    protected SerializableEventReading() {
    }

    /**
     * A copy of the reading, its serialized value and note count included, with no container.
     */
    public SerializableEventReading(MedicalEventReading reading) {
        super(reading);
    }

    public SerializableEventReading(MedicalEventReading reading, SerializableValueContainer serializableValueContainer) {
        super(reading);
        this.serializableValueContainer = serializableValueContainer;
        if (serializableValueContainer != null && reading.getSerializedValue() != null && reading.getSerializedValue().length() > 0) {
            try {
                serializableValueContainer.deserialize(reading.getSerializedValue());
            } catch (OvidDomainException ex) {
                logger.warn("could not read the serialized value of reading " + reading.getId(), ex);
            }
        }
    }

    public SerializableEventReading(Integer id, String patientID, Integer medicalEventID, String medicalEventDisplayName,
            String value, String referenceRange, String abnormalIndication, Date readingDateTime, String comment,
            Integer version, Date versionTimestamp, Integer versionCount, String versionUserID, String versionUserName,
            boolean deleted) {
        super(id, patientID, medicalEventID, medicalEventDisplayName, value, referenceRange, abnormalIndication,
                readingDateTime, comment, version, versionTimestamp, versionCount, versionUserID, versionUserName, deleted);
    }

    public SerializableValueContainer getSerializableValueContainer() {
        return serializableValueContainer;
    }

    public void setSerializableValueContainer(SerializableValueContainer serializableValueContainer) {
        this.serializableValueContainer = serializableValueContainer;
    }
}
