/*
 * Unit checks that need no database. They cover when two MedicalEventReading objects count as
 * equal, the text form of ReferenceRange, and how configuration type names map to
 * FlowsheetDataType.
 */
package com.lanrodex.flowsheet.model;

import com.lanrodex.flowsheet.domain.database.MedicalEventReading;
import com.lanrodex.flowsheet.domain.database.ReferenceRange;
import com.lanrodex.flowsheet.layout.FlowsheetDataType;
import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.sql.Timestamp;
import java.util.Date;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * The rules the reading repository and the stores rest on.
 */
public class MedicalEventReadingTest {

    /**
     * Builds a reading whose serialized value contains the value text. Two readings with the same
     * value therefore share serialized text unless it is reset.
     */
    private static MedicalEventReading reading(String value, String range, Date taken, Integer version, String user) {
        MedicalEventReading r = new MedicalEventReading(5, "1", 2, "Temp", value, range, "", taken, null,
                version, new Date(), version, user, "USER,ONE", false);
        r.setSerializedValue("[{\"dv\":" + value + "}]");
        return r;
    }

    @Test
    public void anUnchangedReadingEqualsTheStoredOne() {
        long t = 1200000000000L;
        // stored uses a Timestamp and sent a plain Date of the same millisecond. sent also has a
        // null range instead of an empty one, another user and a note count. Equality ignores all
        // of these, holds in both directions and gives the same hash.
        MedicalEventReading stored = reading("98.6", "", new Timestamp(t), 3, "1");
        MedicalEventReading sent = reading("98.6", null, new Date(t), 3, "2");
        sent.setNoteCount(4);
        Assert.assertEquals(sent, stored);
        Assert.assertEquals(stored, sent);
        Assert.assertEquals(sent.hashCode(), stored.hashCode());

        // The value, the range text, a one-second shift of the taken time and the serialized text
        // each break equality. [{"dv":98.60}] differs from 98.6 even though the numbers are equal.
        Assert.assertNotEquals(reading("98.7", "", new Date(t), 3, "1"), stored);
        Assert.assertNotEquals(reading("98.6", "95-99", new Date(t), 3, "1"), stored);
        Assert.assertNotEquals(reading("98.6", "", new Date(t + 1000), 3, "1"), stored);
        MedicalEventReading reformatted = reading("98.6", "", new Date(t), 3, "1");
        reformatted.setSerializedValue("[{\"dv\":98.60}]");
        Assert.assertNotEquals(reformatted, stored);
    }

    @Test
    public void referenceRangeTextForm() throws OvidDomainException {
        // The parts are comma-separated in the order normal, abnormal, critical. The empty middle
        // part leaves abnormal null, and getTextRange gives the text back as it was.
        ReferenceRange range = new ReferenceRange("60-100,,40-120.5");
        Assert.assertEquals(range.getNormalLow(), Double.valueOf(60));
        Assert.assertNull(range.getAbnormalHigh());
        Assert.assertEquals(range.getCriticalHigh(), Double.valueOf(120.5));
        Assert.assertEquals(range.getTextRange(), "60-100,,40-120.5");
        Assert.assertEquals(new ReferenceRange(12d, 20d).getTextRange(), "12-20");
        // A range with no low bound is accepted and written back as -140.
        Assert.assertEquals(new ReferenceRange("-140").getTextRange(), "-140");
        try {
            new ReferenceRange("high");
            Assert.fail();
        } catch (OvidDomainException expected) {
        }
    }

    @Test
    public void configurationTypesMapToRowTypes() {
        Assert.assertEquals(FlowsheetDataType.fromString("SubSection"), FlowsheetDataType.ROW_SUBHEADER);
        Assert.assertEquals(FlowsheetDataType.fromString("timestamp"), FlowsheetDataType.DATE);
        Assert.assertEquals(FlowsheetDataType.fromString("Section"), FlowsheetDataType.SECTION);
        // A null name does not throw; it falls back to STRING.
        Assert.assertEquals(FlowsheetDataType.fromString(null), FlowsheetDataType.STRING);
    }
}
