/*
 * Lists a patient's medication log entries within a time window. It runs one FileMan list query
 * screened on the patient, then filters each row's action time in Java. Each kept row becomes an
 * FMMedicationLog holding the IEN, every field named in FIELDS as returned, and the parsed action
 * date. Connection, resource and date-parse failures all come out as OvidDomainException.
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
import com.lanrodex.fmdomain.FMMedicationLog;
import com.lanrodex.ovid.connection.OvidVistaLinkConnectionException;
import com.lanrodex.resource.ResException;
import com.lanrodex.rpcresadapter.RPCResAdapter;

import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Reads the medication administrations of a patient from the medication log (file 53.79) through
 * the FileMan resource.
 */
public class MedicationLogRepository extends OvidSecureRepository {

    /**
     * Fields copied onto each entry; these are the same seven fields the query asks for.
     */
    private static final String[] FIELDS = {".05", ".06", ".07", ".09", ".12", ".13", ".21"};

    public MedicationLogRepository(VistaLinkConnection connection) {
        super(connection);
    }

    /**
     * The patient's log entries whose action time is from since to until, both included (a null
     * date leaves that end open), in IEN order. Names and statuses come in their external form.
     */
    public Collection<FMMedicationLog> getMedicationLogAdministrations(String patientDFN, Date since, Date until) throws OvidDomainException {
        Collection<FMMedicationLog> admins = new ArrayList<FMMedicationLog>();
        try {
            FMQueryList query = new FMQueryList(new RPCResAdapter(getRPCConnection("MSC FM RESOURCE USER"), "MSC FILEMAN RESOURCE"), new FMFile(FMMedicationLog.FILE));
            query.addField(".05", FMField.FIELDTYPE.FREE_TEXT);
            query.addField(".06", FMField.FIELDTYPE.DATE);
            query.addField(".07", FMField.FIELDTYPE.POINTER_TO_FILE);
            query.addField(".09", FMField.FIELDTYPE.SET_OF_CODES);
            query.addField(".12", FMField.FIELDTYPE.SET_OF_CODES);
            query.addField(".13", FMField.FIELDTYPE.FREE_TEXT);
            query.addField(".21", FMField.FIELDTYPE.FREE_TEXT);
            // Screens on .01 by DFN only; the date window is not part of the screen, so every
            // entry of the patient is fetched and the dates are checked below.
            query.setScreen(new FMScreenEquals(new FMScreenField(".01"), new FMScreenValue(patientDFN)));
            FMResultSet results = query.execute();
            while (results.next()) {
                // Parses the FileMan date of .06 into a Date; a value that fails to parse throws
                // ParseException and aborts the whole list.
                Date actionDateTime = FMUtil.fmDateToDate(results.getValue(".06"));
                // Both ends are inclusive: a time equal to since or until is neither before since
                // nor after until, so it is kept.
                if ((since != null && actionDateTime.before(since)) || (until != null && actionDateTime.after(until))) {
                    continue;
                }
                FMMedicationLog admin = new FMMedicationLog();
                admin.setIEN(results.getValue("IEN"));
                for (String field : FIELDS) {
                    admin.setValue(field, results.getValue(field));
                }
                admin.setActionDateTime(actionDateTime);
                admins.add(admin);
            }
        } catch (OvidVistaLinkConnectionException ex) {
            throw new OvidDomainException(ex);
        } catch (ResException ex) {
            throw new OvidDomainException(ex);
        } catch (ParseException ex) {
            throw new OvidDomainException(ex);
        }
        return admins;
    }
}
