/*
 * Loads a medical event's reference ranges from the MedicalEventReferenceRange table and narrows
 * them to those that fit one patient, using the sex and date of birth read from FileMan file 2
 * over the VistaLink connection given to the constructor. getReferenceRangeForPatient first calls
 * findPatientSexAndBirthDate, turns the FileMan birth date into a LocalDate, then loads every
 * range through getReferenceRanges and keeps each one by its subtype. Age tests go through age,
 * which counts whole units up to today. getReferenceRanges opens a database connection on each
 * call and closes it before returning.
 */
package com.lanrodex.flowsheet.domain.database;

import com.lanrodex.fileman.FMField;
import com.lanrodex.fileman.FMFile;
import com.lanrodex.fileman.FMQueryList;
import com.lanrodex.fileman.FMResultSet;
import com.lanrodex.fileman.FMScreenEquals;
import com.lanrodex.fileman.FMScreenField;
import com.lanrodex.fileman.FMScreenValue;
import com.lanrodex.fileman.FMUtil;
import com.lanrodex.flowsheet.model.range.AgeBasedReferenceRange;
import com.lanrodex.flowsheet.model.range.AgeUnitsType;
import com.lanrodex.flowsheet.model.range.GenderBasedReferenceRange;
import com.lanrodex.flowsheet.model.range.GenderType;
import com.lanrodex.flowsheet.model.range.GeneralReferenceRange;
import com.lanrodex.ovid.connection.OvidVistaLinkConnectionException;
import com.lanrodex.ovid.database.connection.OvidDatabaseConnectionFactory;
import com.lanrodex.ovid.database.connection.OvidDatabaseException;
import com.lanrodex.ovid.domain.ov.OvidDomainException;
import com.lanrodex.ovid.domain.ov.OvidSecureRepository;
import com.lanrodex.resource.ResException;
import com.lanrodex.rpcresadapter.RPCResAdapter;
import com.lanrodex.vistalink.VistaLinkRPCConnection;

import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Reference ranges of medical events, from the MedicalEventReferenceRange table, and the ones of
 * them that apply to a patient, whose sex and date of birth are read from VistA's PATIENT file.
 */
public class ReferenceRangeRepository extends OvidSecureRepository {
	private Logger logger = Logger.getLogger(ReferenceRangeRepository.class);

	public ReferenceRangeRepository(VistaLinkConnection connection) {
		super(connection);
	}

	/**
	 * The event's general ranges, its gender-based ranges of the patient's sex and its age-based
	 * ranges whose age bounds (inclusive, in whole units) hold the patient's age today. A patient
	 * without a recorded sex or date of birth gets no gender-based or age-based ranges.
	 */
	public Collection<ReferenceRange> getReferenceRangeForPatient(String patientID, Integer medicalEventID) throws OvidDomainException {
		Collection<ReferenceRange> ranges = new ArrayList<ReferenceRange>();
		try {
			// Index 0 holds the sex code and index 1 the FileMan birth date; both are "" rather
			// than null when unknown, so the length checks below take the place of null checks.
			String[] patient = findPatientSexAndBirthDate(patientID);
			LocalDate birthDate = null;
			// A blank birth date leaves birthDate null, and that alone excludes every age-based
			// range.
			if (patient[1].length() > 0) {
				Date dob = FMUtil.fmDateToDate(patient[1]);
				// Conversion uses the system default zone, the same zone LocalDate.now uses in
				// age, so both dates are compared on one calendar.
				birthDate = dob.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			}
			for (ReferenceRange range : getReferenceRanges(medicalEventID)) {
				if (range instanceof GenderBasedReferenceRange) {
					GenderBasedReferenceRange genderRange = (GenderBasedReferenceRange) range;
					// An unknown sex excludes gender ranges outright; otherwise the code, such as
					// "M", is mapped with GenderType.fromString and compared by enum identity.
					if (patient[0].length() > 0 && genderRange.getGender() == GenderType.fromString(patient[0])) {
						ranges.add(range);
					}
				} else if (range instanceof AgeBasedReferenceRange) {
					AgeBasedReferenceRange ageRange = (AgeBasedReferenceRange) range;
					// Each side is tested in its own units and a null threshold leaves that side
					// open. Example: for a patient 18 months old and a range with AgeLow 1 YEARS
					// and AgeHigh 24 MONTHS, age gives 1 >= 1 and 18 <= 24, so the range is kept.
					if (birthDate != null
						&& (ageRange.getAgeLowThreshold() == null || age(birthDate, ageRange.getAgeLowUnits()) >= ageRange.getAgeLowThreshold())
						&& (ageRange.getAgeHighThreshold() == null || age(birthDate, ageRange.getAgeHighUnits()) <= ageRange.getAgeHighThreshold())) {
						ranges.add(range);
					}
				} else {
					// General ranges are kept for every patient.
					ranges.add(range);
				}
			}
		} catch (ParseException e) {
			// Raised when FileMan's birth date cannot be converted.
			throw new OvidDomainException(e);
		} catch (OvidDatabaseException e) {
			throw new OvidDomainException(e);
		}
		return ranges;
	}

	/**
	 * All ranges of the event in table order: gender-based where a Gender is set, else age-based
	 * where an age bound is set, else general.
	 */
	public Collection<ReferenceRange> getReferenceRanges(Integer medicalEventID) throws OvidDatabaseException {
		Collection<ReferenceRange> ranges = new ArrayList<ReferenceRange>();
		Connection connection = null;
		try {
			connection = OvidDatabaseConnectionFactory.getInstance().getConnection();
			String sql = "SELECT Name, Qualifier, NormalLow, NormalHigh, AbnormalLow, AbnormalHigh, CriticalLow, CriticalHigh, " +
				"Gender, AgeLow, AgeLowUnits, AgeHigh, AgeHighUnits " +
				"FROM MedicalEventReferenceRange WHERE MedicalEventID = ? ORDER BY ID";
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.setInt(1, medicalEventID);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// getObject with Double.class keeps an SQL NULL as null, where getDouble would
				// give 0, so a bound that is not set stays unset in the ReferenceRange.
				ReferenceRange values = new ReferenceRange(rs.getObject("NormalLow", Double.class),
				                                           rs.getObject("NormalHigh", Double.class),
				                                           rs.getObject("AbnormalLow", Double.class),
				                                           rs.getObject("AbnormalHigh", Double.class),
				                                           rs.getObject("CriticalLow", Double.class),
				                                           rs.getObject("CriticalHigh", Double.class));
				String gender = rs.getString("Gender");
				Integer ageLow = rs.getObject("AgeLow", Integer.class);
				Integer ageHigh = rs.getObject("AgeHigh", Integer.class);
				ReferenceRange range = null;
				// Gender wins over age: a row with both a Gender and age bounds becomes
				// gender-based and its age bounds are not read.
				if (gender != null && gender.length() > 0) {
					range = new GenderBasedReferenceRange(values, GenderType.fromString(gender));
				} else if (ageLow != null || ageHigh != null) {
					range = new AgeBasedReferenceRange(values, ageLow, AgeUnitsType.fromString(rs.getString("AgeLowUnits")),
					                                   ageHigh, AgeUnitsType.fromString(rs.getString("AgeHighUnits")));
				} else {
					range = new GeneralReferenceRange(values);
				}
				// Name and qualifier are set after the subtype is chosen, so all three kinds carry
				// them.
				range.setName(rs.getString("Name"));
				range.setQualifier(rs.getString("Qualifier"));
				ranges.add(range);
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			throw new OvidDatabaseException(e);
		} finally {
			// Closing in finally releases the connection even when the query fails; a failure to
			// close is only logged, so it cannot replace the result or the original exception.
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.error(e);
				}
			}
		}
		return ranges;
	}

	/**
	 * The patient's SEX code (M/F) and DATE OF BIRTH (FileMan date), "" for what is not recorded.
	 */
	private String[] findPatientSexAndBirthDate(String patientID) throws OvidDomainException {
		// Stays {"", ""} when no record matches the patient id.
		String[] patient = new String[] {"", ""};
		try {
			VistaLinkRPCConnection fmConn = new VistaLinkRPCConnection(getConnection());
			// The context must be set on the connection before the FileMan query is sent through
			// it.
			fmConn.setContext("MSC FM RESOURCE USER");
			FMQueryList query = new FMQueryList(new RPCResAdapter(fmConn, "MSC FILEMAN RESOURCE"), new FMFile("2"));
			query.addField(".02", FMField.FIELDTYPE.SET_OF_CODES);
			// Internal form returns the stored code rather than its external text, which is what
			// GenderType.fromString receives.
			query.getField(".02").setInternal(true);
			query.addField(".03", FMField.FIELDTYPE.DATE);
			// Screens on field .001, the record number, so the patient id must be that number.
			query.setScreen(new FMScreenEquals(new FMScreenField(".001"), new FMScreenValue(patientID)));
			FMResultSet results = query.execute();
			// Only the first matching row is read.
			if (results.next()) {
				patient[0] = results.getValue(".02");
				patient[1] = results.getValue(".03");
			}
		} catch (OvidVistaLinkConnectionException e) {
			throw new OvidDomainException(e);
		} catch (ResException e) {
			throw new OvidDomainException(e);
		}
		logger.debug("patient " + patientID + " sex [" + patient[0] + "] born [" + patient[1] + "]");
		return patient;
	}

	/**
	 * Whole units of age at today's date.
	 */
	private long age(LocalDate birthDate, AgeUnitsType units) {
		LocalDate today = LocalDate.now();
		switch (units) {
			case DAYS:
				// ChronoUnit.between counts only complete units: a patient born 11 months and 30
				// days ago is 0 years and 11 months old.
				return ChronoUnit.DAYS.between(birthDate, today);
			case WEEKS:
				return ChronoUnit.WEEKS.between(birthDate, today);
			case MONTHS:
				return ChronoUnit.MONTHS.between(birthDate, today);
			// YEARS and any unit not listed above fall here.
			default:
				return ChronoUnit.YEARS.between(birthDate, today);
		}
	}
}
