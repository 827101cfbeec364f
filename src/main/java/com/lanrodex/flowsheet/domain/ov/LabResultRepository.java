package com.lanrodex.flowsheet.domain.ov;

import com.lanrodex.fileman.FMField;
import com.lanrodex.fileman.FMFile;
import com.lanrodex.fileman.FMQueryList;
import com.lanrodex.fileman.FMResultSet;
import com.lanrodex.fileman.FMScreenEquals;
import com.lanrodex.fileman.FMScreenField;
import com.lanrodex.fileman.FMScreenValue;
import com.lanrodex.fileman.FMUtil;
import com.lanrodex.flowsheet.domain.database.MedicalEventReading;
import com.lanrodex.ovid.connection.OvidVistaLinkConnectionException;
import com.lanrodex.ovid.domain.ov.OvidDomainException;
import com.lanrodex.ovid.domain.ov.OvidSecureRepository;
import com.lanrodex.resource.ResAdapter;
import com.lanrodex.resource.ResException;
import com.lanrodex.rpcresadapter.RPCResAdapter;

import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The lab results of VistA (file 63.04), read through the FileMan resource. A result is read as a
 * MedicalEventReading whose id is its IEN and whose medical event id is its laboratory test's IEN
 * (file 60), so the results of one test share a medical event.
 */
public class LabResultRepository extends OvidSecureRepository {

	private final String context;

	public LabResultRepository(VistaLinkConnection connection, String context) {
		super(connection);
		this.context = context;
	}

	/**
	 * The patient's results of a category (LAB RESULTS, CARDIO LABS, HEMATOLOGY, OBGYN) whose
	 * specimen was taken from beginDate to endDate, both included, in IEN order. The value is the
	 * result with its units.
	 */
	public Collection<MedicalEventReading> getLabResults(String patientDFN, String category, Date beginDate, Date endDate) throws OvidDomainException, OvidVistaLinkConnectionException {
		Collection<MedicalEventReading> readings = new ArrayList<MedicalEventReading>();
		try {
			ResAdapter resAdapter = new RPCResAdapter(getRPCConnection(context), "MSC FILEMAN RESOURCE");

			Map<String, String> tests = new HashMap<String, String>();
			FMQueryList query = new FMQueryList(resAdapter, new FMFile("60"));
			query.addField(".01", FMField.FIELDTYPE.FREE_TEXT);
			FMResultSet results = query.execute();
			while (results.next()) {
				tests.put(results.getValue("IEN"), results.getValue(".01"));
			}

			query = new FMQueryList(resAdapter, new FMFile("63.04"));
			query.addField(".01", FMField.FIELDTYPE.DATE);
			query.addField(".03", FMField.FIELDTYPE.POINTER_TO_FILE);
			query.getField(".03").setInternal(true);
			query.addField(".06", FMField.FIELDTYPE.FREE_TEXT);
			query.addField(".07", FMField.FIELDTYPE.FREE_TEXT);
			query.addField(".08", FMField.FIELDTYPE.FREE_TEXT);
			query.setScreen(new FMScreenEquals(new FMScreenField(".02"), new FMScreenValue(patientDFN)));
			results = query.execute();
			while (results.next()) {
				if (!results.getValue(".08").equalsIgnoreCase(category)) {
					continue;
				}
				Date taken = FMUtil.fmDateToDate(results.getValue(".01"));
				if ((beginDate != null && taken.before(beginDate)) || (endDate != null && taken.after(endDate))) {
					continue;
				}
				String test = results.getValue(".03");
				String value = (results.getValue(".06") + " " + results.getValue(".07")).trim();
				readings.add(new MedicalEventReading(Integer.valueOf(results.getValue("IEN")), patientDFN, Integer.valueOf(test), tests.get(test),
						value, "", "", taken, "", 1, taken, 1, "", "", false));
			}
		} catch (ResException ex) {
			throw new OvidDomainException(ex);
		} catch (ParseException ex) {
			throw new OvidDomainException(ex);
		}
		return readings;
	}
}
