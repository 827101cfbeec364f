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
import com.lanrodex.flowsheet.model.isAFlowsheetStore;
import com.lanrodex.ovid.connection.OvidVistaLinkConnectionException;
import com.lanrodex.ovid.domain.ov.OvidDomainException;
import com.lanrodex.ovid.domain.ov.OvidSecureRepository;
import com.lanrodex.resource.ResException;
import com.lanrodex.rpcresadapter.RPCResAdapter;
import com.lanrodex.vistalink.VistaLinkRPCConnection;
import com.lanrodex.vistarpc.RPCException;
import com.lanrodex.vistarpc.RPCResponse;
import com.lanrodex.vistarpc.VistaRPC;

import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * The vital signs of VistA: the vital types (file 120.51) and the measurements (file 120.5). A
 * measurement is read as a MedicalEventReading whose id is its IEN and whose medical event id is
 * its vital type's IEN. Measurements are never changed: a wrong one is marked in error and a new
 * one is added.
 */
public class VitalsRepository extends OvidSecureRepository {

	private static Logger logger = Logger.getLogger(VitalsRepository.class);

	/**
	 * Why a measurement was marked in error, with the code VistA keeps for it.
	 */
	public enum ErrorReason {
		INCORRECT_READING("2");

		private final String code;

		private ErrorReason(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	private final String context;

	public VitalsRepository(VistaLinkConnection connection, String context) {
		super(connection);
		this.context = context;
	}

	/**
	 * The vital types by IEN, with their names (TEMPERATURE, BLOOD PRESSURE...).
	 */
	public static Map<Integer, String> getTypes(VistaLinkConnection connection) throws OvidVistaLinkConnectionException {
		if (connection == null) {
			throw new OvidVistaLinkConnectionException("No VistaLink connection");
		}
		Map<Integer, String> types = new TreeMap<Integer, String>();
		try {
			VistaLinkRPCConnection rpcConnection = new VistaLinkRPCConnection(connection);
			rpcConnection.setContext(isAFlowsheetStore.FS_CONTEXT);
			FMQueryList query = new FMQueryList(new RPCResAdapter(rpcConnection, "MSC FILEMAN RESOURCE"), new FMFile("120.51"));
			query.addField(".01", FMField.FIELDTYPE.FREE_TEXT);
			FMResultSet results = query.execute();
			while (results.next()) {
				types.put(Integer.valueOf(results.getValue("IEN")), results.getValue(".01"));
			}
		} catch (ResException ex) {
			throw new OvidVistaLinkConnectionException(ex);
		}
		return types;
	}

	/**
	 * The patient's measurements taken from beginDate to endDate, both included (a null date
	 * leaves that end open), leaving out those marked in error, in IEN order.
	 */
	public Collection<MedicalEventReading> getVitalsByPatientDFN(String patientDFN, Date beginDate, Date endDate) throws OvidDomainException, OvidVistaLinkConnectionException {
		Map<Integer, String> types = getTypes(getConnection());
		Collection<MedicalEventReading> readings = new ArrayList<MedicalEventReading>();
		try {
			FMQueryList query = new FMQueryList(new RPCResAdapter(getRPCConnection(context), "MSC FILEMAN RESOURCE"), new FMFile("120.5"));
			query.addField(".01", FMField.FIELDTYPE.DATE);
			query.addField(".03", FMField.FIELDTYPE.POINTER_TO_FILE);
			query.getField(".03").setInternal(true);
			query.addField(".04", FMField.FIELDTYPE.DATE);
			query.addField(".06", FMField.FIELDTYPE.POINTER_TO_FILE);
			query.getField(".06").setInternal(true);
			query.addField("1.2", FMField.FIELDTYPE.FREE_TEXT);
			query.addField("2", FMField.FIELDTYPE.SET_OF_CODES);
			query.getField("2").setInternal(true);
			query.setScreen(new FMScreenEquals(new FMScreenField(".02"), new FMScreenValue(patientDFN)));
			FMResultSet results = query.execute();
			while (results.next()) {
				if (results.getValue("2").equals("1")) {
					continue;
				}
				Date taken = FMUtil.fmDateToDate(results.getValue(".01"));
				if ((beginDate != null && taken.before(beginDate)) || (endDate != null && taken.after(endDate))) {
					continue;
				}
				Date entered = results.getValue(".04").isEmpty() ? taken : FMUtil.fmDateToDate(results.getValue(".04"));
				Integer type = Integer.valueOf(results.getValue(".03"));
				readings.add(new MedicalEventReading(Integer.valueOf(results.getValue("IEN")), patientDFN, type, types.get(type),
						results.getValue("1.2"), "", "", taken, "", 1, entered, 1, results.getValue(".06"), "", false));
			}
		} catch (ResException ex) {
			throw new OvidDomainException(ex);
		} catch (ParseException ex) {
			throw new OvidDomainException(ex);
		}
		return readings;
	}

	/**
	 * Adds the reading's value as a measurement of its vital type, taken at its reading time by its
	 * version user, at the hospital location (a ward) with this IEN.
	 */
	public void addReading(MedicalEventReading reading, String locationIEN) throws OvidDomainException, OvidVistaLinkConnectionException {
		StringBuilder sb = new StringBuilder();
		sb.append(FMUtil.dateToFMDate(reading.getReadingDateTime())).append("^");
		sb.append(reading.getPatientID()).append("^");
		sb.append(reading.getMedicalEventID()).append(";").append(reading.getValue()).append(";^");
		sb.append(locationIEN).append("^");
		sb.append(reading.getVersionUserID());

		VistaRPC rpc = new VistaRPC("GMV ADD VM", RPCResponse.ResponseType.SINGLE_VALUE);
		rpc.setParam(1, sb.toString());
		try {
			String reply = getRPCConnection(context).execute(rpc).getString();
			if (reply.startsWith("-1^")) {
				throw new OvidDomainException(reply.substring(3));
			}
			logger.debug("added vital " + reply + ": " + sb);
		} catch (RPCException ex) {
			throw new OvidVistaLinkConnectionException(ex);
		}
	}

	/**
	 * Marks the measurement with the reading's id in error, by this user, for this reason.
	 */
	public void markInError(MedicalEventReading reading, String userID, ErrorReason reason) throws OvidVistaLinkConnectionException {
		VistaRPC rpc = new VistaRPC("GMV MARK ERROR", RPCResponse.ResponseType.SINGLE_VALUE);
		rpc.setParam(1, reading.getId() + "^" + userID + "^" + reason.getCode());
		try {
			String reply = getRPCConnection(context).execute(rpc).getString();
			if (reply.startsWith("-1^")) {
				throw new OvidVistaLinkConnectionException(reply.substring(3));
			}
		} catch (RPCException ex) {
			throw new OvidVistaLinkConnectionException(ex);
		}
	}
}
