/*
 * Reads VistA vitals, medication log and lab results through OvidFlowsheetStore and
 * EventReadingDelegate, and compares them with the default data the class doc describes. setUp
 * binds the data source and signs in one user. It installs the database only when event 2 is
 * missing or not a VITALS event, so an already installed database is reused. A single store runs
 * as that user's Subject. tearDown is marked alwaysRun and releases the store and the Subject.
 */
package com.lanrodex.flowsheet.domain.ov;

import com.lanrodex.fileman.FMUtil;
import com.lanrodex.flowsheet.domain.database.DataSourceType;
import com.lanrodex.flowsheet.domain.database.DatabaseFixture;
import com.lanrodex.flowsheet.domain.database.MedicalEvent;
import com.lanrodex.flowsheet.domain.database.MedicalEventReadingRepository;
import com.lanrodex.flowsheet.example.LiveStoreExample;
import com.lanrodex.flowsheet.layout.FlowsheetRowLayout;
import com.lanrodex.flowsheet.model.EventReadingDelegate;
import com.lanrodex.flowsheet.model.SerializableEventReading;
import com.lanrodex.flowsheet.store.jdbc.OvidFlowsheetStore;
import com.lanrodex.ovid.security.UserAuthenticator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.security.auth.Subject;

import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * Readings of VistA (vitals, medication log, lab results) through the live store and
 * EventReadingDelegate, on an installed database and the default stand-in data: patient 2's latest
 * stay is on 5 WEST (unit 1) of ALPHA MEDICAL CENTER (facility 1); patient 1 has clinic visits only.
 */
public class VistaReadingsTest {

	private OvidFlowsheetStore store;
	private Subject anna;

	@BeforeClass
	public void setUp() throws Exception {
		LiveStoreExample.bindDataSource();
		anna = LiveStoreExample.signIn("ACCESS_CODE", "VERIFY_CODE");
		MedicalEvent temperature = new MedicalEventReadingRepository().findMedicalEvent(2);
		// A VITALS-sourced event 2 is taken as proof of an install. Otherwise
		// DatabaseFixture.install uninstalls and then runs the loader.
		if (temperature == null || temperature.getDataSource() != DataSourceType.VITALS) {
			DatabaseFixture.install();
		}
		store = new OvidFlowsheetStore(LiveStoreExample.JDBC_NAME, LiveStoreExample.JAAS_NAME, "ACCESS_CODE", "VERIFY_CODE", "30");
		store.setSubject(anna);
	}

	@AfterClass(alwaysRun = true)
	public void tearDown() {
		store.dispose();
		UserAuthenticator.dispose(anna);
	}

	/**
	 * Flattens rows into titles, with any child list appended directly after the title, as in
	 * Medications[LISINOPRIL 10MG TAB, ...].
	 */
	private static String describe(Collection<FlowsheetRowLayout> rows) {
		List<String> parts = new ArrayList<String>();
		for (FlowsheetRowLayout row : rows) {
			parts.add(row.getTitle() + (row.getChildren().isEmpty() ? "" : describe(row.getChildren())));
		}
		return parts.toString();
	}

	/**
	 * Collects, in the order the store returns them, the values of readings whose display name
	 * matches exactly.
	 */
	private static List<String> values(Collection<SerializableEventReading> readings, String name) {
		List<String> values = new ArrayList<String>();
		for (SerializableEventReading reading : readings) {
			if (reading.getMedicalEventDisplayName().equals(name)) {
				values.add(reading.getValue());
			}
		}
		return values;
	}

	@Test
	public void readingsOfTheLatestStayWithTheDynamicSections() throws Exception {
		// Both bounds are FileMan dates. The end bound's .235959 closes the range at the last
		// second of its day.
		Collection<SerializableEventReading> readings = store.getReadingsForFlowsheet("2", "Master",
			FMUtil.fmDateToDate("3261214"), FMUtil.fmDateToDate("3261216.235959"));

		// 16 Dec: two sets of vitals, the temperature entered in error left out.
		Assert.assertEquals(values(readings, "TEMPERATURE").toString(), "[98.4, 98.9]");
		Assert.assertEquals(values(readings, "BLOOD PRESSURE").toString(), "[132/82, 128/80]");
		Assert.assertEquals(values(readings, "WEIGHT").toString(), "[170.2]");
		// The medication log is read from the begin date to the end date (17 Dec left out).
		Assert.assertEquals(values(readings, "ACETAMINOPHEN 325MG TAB").toString(), "[GIVEN, GIVEN]");
		Assert.assertEquals(values(readings, "METOPROLOL TARTRATE 25MG TAB").toString(), "[GIVEN, GIVEN, REFUSED, GIVEN]");
		Assert.assertEquals(values(readings, "POTASSIUM").toString(), "[5.9 mmol/L]");
		Assert.assertEquals(values(readings, "FSH").toString(), "[68.2 mIU/mL]");

		// getDynamicLayouts returns section rows with their item rows, which describe renders for
		// one string comparison.
		Assert.assertEquals(describe(store.getDynamicLayouts("2")), "[Medications[LISINOPRIL 10MG TAB, METOPROLOL TARTRATE 25MG TAB], "
			+ "PRN[ACETAMINOPHEN 325MG TAB], Lab Result[GLUCOSE, POTASSIUM], Cardiac Labs[TROPONIN I], Hematology[HEMOGLOBIN], "
			+ "OB/GYN[FSH, ESTRADIOL]]");

		// A one-day window on the Vitals section of Main only.
		Collection<SerializableEventReading> vitals = store.getReadingsForSection("2", "Main", "Vitals",
			FMUtil.fmDateToDate("3261216"), FMUtil.fmDateToDate("3261216.235959"));
		Assert.assertEquals(vitals.size(), 13);
	}

	@Test
	public void delegateManualRun() throws Exception {
		// Standard output is captured and restored in finally, as in the repository's manual-run
		// test.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			EventReadingDelegate.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		// The trailing newline makes the match exact, so a count such as 90 would not pass.
		Assert.assertTrue(text.contains("got: 9\n"), text);
		Assert.assertFalse(text.contains("got 0 readings"), text);
		Assert.assertTrue(text.contains("Dyanmic: OB/GYN"), text);
	}
}
