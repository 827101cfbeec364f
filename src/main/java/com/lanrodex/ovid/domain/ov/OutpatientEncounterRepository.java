/*
 * Fetches all outpatient visits of one patient with a single FileMan list query screened on field
 * .02, and turns each row into an FMOutpatientEncounter. The raw .01 and .04 values are stored on
 * the record, and .01 is also parsed into the Date that getDate returns. Connection, resource and
 * parse failures all become OvidDomainException.
 */
package com.lanrodex.ovid.domain.ov;

import com.lanrodex.fileman.FMField;
import com.lanrodex.fileman.FMFile;
import com.lanrodex.fileman.FMQueryList;
import com.lanrodex.fileman.FMResultSet;
import com.lanrodex.fileman.FMScreenEquals;
import com.lanrodex.fileman.FMScreenField;
import com.lanrodex.fileman.FMScreenValue;
import com.lanrodex.fileman.FMUtil;
import com.lanrodex.fmdomain.FMOutpatientEncounter;
import com.lanrodex.ovid.connection.OvidVistaLinkConnectionException;
import com.lanrodex.resource.ResException;
import com.lanrodex.rpcresadapter.RPCResAdapter;

import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Reads a patient's outpatient visits (file 409.68) through the FileMan resource.
 */
public class OutpatientEncounterRepository extends OvidSecureRepository {

    public OutpatientEncounterRepository(VistaLinkConnection connection) {
        super(connection);
    }

    /**
     * The patient's visits in IEN order, each with its date and the name of its location (.04).
     */
    public Collection<FMOutpatientEncounter> getOutpatientEncounterByPatientDFN(String patientDFN) throws OvidDomainException {
        Collection<FMOutpatientEncounter> encounters = new ArrayList<FMOutpatientEncounter>();
        try {
            FMQueryList query = new FMQueryList(new RPCResAdapter(getRPCConnection("MSC FM RESOURCE USER"), "MSC FILEMAN RESOURCE"), new FMFile(FMOutpatientEncounter.FILE));
            query.addField(".01", FMField.FIELDTYPE.DATE);
            // Field .04 is not set to internal form, unlike field 3 in the location query, so the
            // stored value is the location name rather than a file 44 IEN.
            query.addField(".04", FMField.FIELDTYPE.POINTER_TO_FILE);
            query.setScreen(new FMScreenEquals(new FMScreenField(".02"), new FMScreenValue(patientDFN)));
            FMResultSet results = query.execute();
            while (results.next()) {
                FMOutpatientEncounter encounter = new FMOutpatientEncounter();
                encounter.setIEN(results.getValue("IEN"));
                encounter.setValue(".01", results.getValue(".01"));
                encounter.setValue(".04", results.getValue(".04"));
                // The same .01 text is kept raw and parsed; an unparsable date throws
                // ParseException, which ends the loop and discards the visits read so far.
                encounter.setDate(FMUtil.fmDateToDate(results.getValue(".01")));
                encounters.add(encounter);
            }
        } catch (OvidVistaLinkConnectionException ex) {
            throw new OvidDomainException(ex);
        } catch (ResException ex) {
            throw new OvidDomainException(ex);
        } catch (ParseException ex) {
            throw new OvidDomainException(ex);
        }
        return encounters;
    }
}
