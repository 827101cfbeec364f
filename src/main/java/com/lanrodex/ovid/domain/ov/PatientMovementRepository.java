/*
 * Lists a patient's movement entries with a FileMan list query sent through the "MSC FILEMAN
 * RESOURCE" remote procedure under the "MSC FM RESOURCE USER" context, then copies each returned
 * row into an FMPatientMovement. Connection, resource and date-parsing failures all reach the
 * caller as OvidDomainException. A patient with no matching rows gives an empty collection.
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
import com.lanrodex.fmdomain.FMPatientMovement;
import com.lanrodex.ovid.connection.OvidVistaLinkConnectionException;
import com.lanrodex.resource.ResException;
import com.lanrodex.rpcresadapter.RPCResAdapter;

import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Reads a patient's admissions, transfers and discharges (file 405) through the FileMan resource.
 */
public class PatientMovementRepository extends OvidSecureRepository {

    public PatientMovementRepository(VistaLinkConnection connection) {
        super(connection);
    }

    /**
     * The patient's movements in IEN order, each with its date/time, its transaction (.02) and
     * the name of its ward (.06).
     */
    public Collection<FMPatientMovement> getPatientMovementByPatientDFN(String patientDFN) throws OvidDomainException {
        Collection<FMPatientMovement> movements = new ArrayList<FMPatientMovement>();
        try {
            // A new RPC connection and adapter are built on each call. getRPCConnection throws
            // OvidVistaLinkConnectionException when the repository was made without a connection.
            FMQueryList query = new FMQueryList(new RPCResAdapter(getRPCConnection("MSC FM RESOURCE USER"), "MSC FILEMAN RESOURCE"), new FMFile(FMPatientMovement.FILE));
            query.addField(".01", FMField.FIELDTYPE.DATE);
            query.addField(".02", FMField.FIELDTYPE.SET_OF_CODES);
            query.addField(".06", FMField.FIELDTYPE.POINTER_TO_FILE);
            // The screen keeps only rows whose field .03 equals patientDFN, so only that patient's
            // entries come back.
            query.setScreen(new FMScreenEquals(new FMScreenField(".03"), new FMScreenValue(patientDFN)));
            FMResultSet results = query.execute();
            while (results.next()) {
                FMPatientMovement movement = new FMPatientMovement();
                movement.setIEN(results.getValue("IEN"));
                movement.setValue(".01", results.getValue(".01"));
                movement.setValue(".02", results.getValue(".02"));
                movement.setValue(".06", results.getValue(".06"));
                // The raw .01 value is kept as text and is also parsed into a Date. An unparseable
                // value throws ParseException, which ends the whole list rather than skipping this
                // one row.
                movement.setDateTime(FMUtil.fmDateToDate(results.getValue(".01")));
                movements.add(movement);
            }
        } catch (OvidVistaLinkConnectionException ex) {
            throw new OvidDomainException(ex);
        } catch (ResException ex) {
            throw new OvidDomainException(ex);
        } catch (ParseException ex) {
            throw new OvidDomainException(ex);
        }
        return movements;
    }
}
