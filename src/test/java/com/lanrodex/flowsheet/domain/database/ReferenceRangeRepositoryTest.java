/*
 * Checks which reference ranges ReferenceRangeRepository selects for a patient. The repository
 * uses a direct VistA connection, and MedicalEventReferenceRange is rewritten once for the class.
 * The seeded rows for event 1001 are general, sex-based and age-based. names() reports each
 * selected range with the ReferenceRange subclass it comes back as.
 */
package com.lanrodex.flowsheet.domain.database;

import com.lanrodex.ovid.domain.ov.OvidSecureRepository;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.Configuration;

import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * Ranges of an event that apply to a patient of the VistA stand-in (patient 1 a man born 1953,
 * patient 2 a woman born 1965).
 */
public class ReferenceRangeRepositoryTest {

	private ReferenceRangeRepository repo;

	@BeforeClass
	public void setUp() throws Exception {
		// The property has to be set, and the configuration refreshed, before getDirectConnection
		// signs in, so that the stubs/jaas.config file is the one in use.
		System.setProperty("java.security.auth.login.config", "stubs/jaas.config");
		Configuration.getConfiguration().refresh();
		repo = new ReferenceRangeRepository(OvidSecureRepository.getDirectConnection("ACCESS_CODE", "VERIFY_CODE"));
		// Rows are written once in @BeforeClass rather than per method, because the tests only
		// read them.
		DatabaseFixture.execute("DELETE FROM MedicalEventReferenceRange",
			"INSERT INTO MedicalEventReferenceRange (MedicalEventID, Name, Qualifier, NormalLow, NormalHigh, AbnormalLow, AbnormalHigh, "
				+ "Gender, AgeLow, AgeLowUnits, AgeHigh, AgeHighUnits) VALUES "
				+ "(1001, 'All', NULL, 97, 99, 95, 101, NULL, NULL, NULL, NULL, NULL), "
				+ "(1001, 'Female', NULL, 97.2, 99.1, NULL, NULL, 'F', NULL, NULL, NULL, NULL), "
				+ "(1001, 'Male', NULL, 97.1, 99.2, NULL, NULL, 'M', NULL, NULL, NULL, NULL), "
				+ "(1001, 'Adult', 'Oral', 97.5, 99.5, NULL, NULL, NULL, 18, 'Y', 500, 'Y'), "
				+ "(1001, 'Newborn', NULL, 97.7, 99.5, NULL, NULL, NULL, 0, 'D', 28, 'D'), "
				+ "(1002, 'Adult', 'Systolic', 90, 140, 80, 150, NULL, 8, 'Y', NULL, NULL)");
	}

	private List<String> names(String patientID, Integer eventID) throws Exception {
		List<String> names = new ArrayList<String>();
		for (ReferenceRange range : repo.getReferenceRangeForPatient(patientID, eventID)) {
			names.add(range.getName() + " " + range.getClass().getSimpleName());
		}
		return names;
	}

	@Test
	public void rangesApplyBySexAndAge() throws Exception {
		// The patient's sex picks either Female or Male. Newborn, bounded 0 to 28 in unit D, is
		// left out for both patients while Adult is kept.
		Assert.assertEquals(names("2", 1001).toString(),
			"[All GeneralReferenceRange, Female GenderBasedReferenceRange, Adult AgeBasedReferenceRange]");
		Assert.assertEquals(names("1", 1001).toString(),
			"[All GeneralReferenceRange, Male GenderBasedReferenceRange, Adult AgeBasedReferenceRange]");
		// Event 1002 has a single age row with no upper bound, and it still applies.
		Assert.assertEquals(names("2", 1002).toString(), "[Adult AgeBasedReferenceRange]");
		// An event with no rows gives an empty collection, not null.
		Assert.assertTrue(repo.getReferenceRangeForPatient("2", 1999).isEmpty());
		ReferenceRange adult = repo.getReferenceRangeForPatient("2", 1002).iterator().next();
		Assert.assertEquals(adult.getQualifier(), "Systolic");
		Assert.assertEquals(adult.getNormalHigh(), Double.valueOf(140));
		Assert.assertEquals(adult.getCriticalLow(), null);
	}
}
