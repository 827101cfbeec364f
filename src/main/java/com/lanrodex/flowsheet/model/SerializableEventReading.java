package com.lanrodex.flowsheet.model;

import com.lanrodex.flowsheet.domain.database.MedicalEventReading;
import com.lanrodex.flowsheet.model.type.SerializableValueContainer;

import java.util.Date;

/**
 * A reading together with the value container its serialized value is read into. The container
 * is the template of the reading's event; the reading's own value is the serialized value.
 */
public class SerializableEventReading extends MedicalEventReading {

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
