/*
 * Exercises MedicalEventReadingRepository on a database reset before every method to the
 * Temperature (1001) and Blood Pressure (1002) events. An update adds a version under the same
 * reading id, and an update from a stale version fails with an OvidDatabaseException. Notes and
 * addenda are stored against the version that was current when they were linked. The manual main
 * run is checked by capturing standard output and parsing its lines. A pick list event is
 * assembled from MedicalEventPickList rows into lists and child values. The concurrent test's
 * outcome depends on how the database serialises updates of one row.
 */
package com.lanrodex.flowsheet.domain.database;

import com.lanrodex.flowsheet.model.type.PickList;
import com.lanrodex.flowsheet.model.type.PickListChild;
import com.lanrodex.flowsheet.model.type.SerializableValue;
import com.lanrodex.flowsheet.model.type.SinglePickList;
import com.lanrodex.ovid.database.connection.OvidDatabaseException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.LogManager;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class MedicalEventReadingRepositoryTest {

	private MedicalEventReadingRepository repo = new MedicalEventReadingRepository();

	@BeforeMethod
	public void cleanTables() throws Exception {
		DatabaseFixture.cleanReadingsAndEvents();
	}

	/**
	 * Job 2: the manual run prints the temperature's three versions newest first and the
	 * patient's current readings.
	 */
	@Test
	public void mainPrintsVersionsAndCurrentReadings() throws Exception {
		// System.out is swapped for a buffer and restored in finally, so a failing main still
		// leaves standard output intact for later tests.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			MedicalEventReadingRepository.main(new String[0]);
		} finally {
			System.setOut(out);
			// resetConfiguration clears log4j, so logging set up during the run does not carry
			// into other tests.
			LogManager.resetConfiguration();
		}
		List<String> versions = new ArrayList<String>();
		List<String> readings = new ArrayList<String>();
		for (String line : printed.toString().split("\n")) {
			if (line.startsWith("version: ")) {
				// Keeps only the text between "value=[" and the next "]". A line containing
				// value=[98.6] yields 98.6.
				versions.add(line.replaceAll(".* value=\\[([^]]*)\\].*", "$1"));
			} else if (line.matches("(Temperature|Blood Pressure) : .*")) {
				readings.add(line.trim());
			}
		}
		// Sorting makes the check independent of the order main prints readings in: Blood Pressure
		// sorts before Temperature.
		Collections.sort(readings);
		Assert.assertEquals(versions, Arrays.asList("68.9", "98.6", "100.1001"));
		Assert.assertEquals(readings.size(), 2, readings.toString());
		// The digits field is matched with \d+, so the test does not fix its value. The following
		// field is 1 here and 3 for the temperature, which has three versions.
		Assert.assertTrue(readings.get(0).matches("Blood Pressure : 151/901 : \\d+ : 1 : false"), readings.toString());
		Assert.assertTrue(readings.get(1).matches("Temperature : 68\\.9 : \\d+ : 3 : true"), readings.toString());
		Assert.assertTrue(printed.toString().contains("number of results: 2"));
		Assert.assertTrue(printed.toString().contains("got MedicalEventID 1001 for reading named Temperature"));
	}

	/**
	 * Each change is a new version under the same ReadingID; the highest is current. A stale
	 * version is refused and an unchanged reading makes no new version.
	 */
	@Test
	public void versionRules() throws Exception {
		MedicalEventReading first = repo.addMedicalEventReading("7", "Temperature", "98.1", "", new Date(), "9");
		// 97-99 is the DefaultReferenceRange the fixture seeds for Temperature.
		Assert.assertEquals(first.getReferenceRange(), "97-99");
		first.setValue("99.2");
		// The update returns another object. first keeps its old version, which the stale update
		// below relies on.
		MedicalEventReading second = repo.updateMedicalEventReading(first);
		Assert.assertEquals(second.getId(), first.getId());
		Assert.assertTrue(second.getVersion() > first.getVersion());
		Assert.assertEquals(second.getVersionCount(), Integer.valueOf(2));

		first.setValue("100.5");
		try {
			repo.updateMedicalEventReading(first);
			Assert.fail("stale version accepted");
		} catch (OvidDatabaseException e) {
			Assert.assertTrue(e.getMessage().startsWith("Version mismatch"), e.getMessage());
		}
		// An unchanged reading returns the same instance. The list still holds two versions, the
		// original and 99.2, because neither the refused stale update nor this call added one.
		Assert.assertSame(repo.updateMedicalEventReading(second), second);
		Assert.assertEquals(repo.getAllMedicalEventReadingVersions(first.getId()).size(), 2);

		// The window runs from the epoch to one second ahead, so it includes a reading stamped
		// with new Date() at creation. One entry comes back per reading, holding its current
		// version.
		List<MedicalEventReading> current = new ArrayList<MedicalEventReading>(
			repo.findMedicalEventReadingsForPatient("7", new Date(0), new Date(System.currentTimeMillis() + 1000)));
		Assert.assertEquals(current.size(), 1);
		Assert.assertEquals(current.get(0).getValue(), "99.2");
		Assert.assertEquals(current.get(0).getVersion(), second.getVersion());
		Assert.assertFalse(current.get(0).isDeleted());
	}

	/**
	 * Updates of one version that run at once: the row lock lets one through, the others then see
	 * its new version.
	 */
	@Test
	public void concurrentUpdatesOfOneVersionLetOneThrough() throws Exception {
		final Integer id = repo.addMedicalEventReading("7", "Temperature", "98.1", "", new Date(), "9").getId();
		// Every thread waits on the latch until countDown, so the eight updates start as nearly
		// together as possible.
		final CountDownLatch start = new CountDownLatch(1);
		final AtomicInteger passed = new AtomicInteger();
		List<Thread> threads = new ArrayList<Thread>();
		for (int i = 0; i < 8; i++) {
			// Each copy is fetched before any thread starts, so all eight hold the same version.
			final MedicalEventReading copy = repo.getMedicalEventReading(id);
			copy.setValue("99." + i);
			Thread thread = new Thread(() -> {
				try {
					start.await();
					repo.updateMedicalEventReading(copy);
					passed.incrementAndGet();
				} catch (Exception e) {
					// refused: another update came first
				}
			});
			thread.start();
			threads.add(thread);
		}
		start.countDown();
		for (Thread thread : threads) {
			// join waits for every thread, so the counter is final before it is read.
			thread.join();
		}
		// One update succeeds and the others fail on the version check, leaving two versions: the
		// original and the one that passed.
		Assert.assertEquals(passed.get(), 1);
		Assert.assertEquals(repo.getAllMedicalEventReadingVersions(id).size(), 2);
	}

	/**
	 * Notes and addenda are tied to the version current when they were linked.
	 */
	@Test
	public void notesAndAddendaByReadingVersion() throws Exception {
		MedicalEventReading reading = repo.addMedicalEventReading("7", "Temperature", "98.1", "", new Date(), "9");
		Integer id = reading.getId();
		// v1 is kept so that it can still be queried after the update adds v2.
		Integer v1 = reading.getVersion();
		repo.associateNoteToReading("101", id);
		reading = repo.associateAddendumToNote("102", "101", id);
		// The count is 1 after one note and one addendum, so addenda are not counted as notes.
		Assert.assertEquals(reading.getNoteCount(), 1);
		reading.setValue("98.4");
		Integer v2 = repo.updateMedicalEventReading(reading).getVersion();
		// Note 103 is linked after the update, so it belongs to v2 while 101 stays with v1. The
		// reading's note count covers both versions and gives 2.
		Assert.assertEquals(repo.associateNoteToReading("103", id).getNoteCount(), 2);

		Assert.assertEquals(repo.getNoteIENSForReadingVersion(id, v1), Arrays.asList("101"));
		Assert.assertEquals(repo.getNoteIENSForReadingVersion(id, v2), Arrays.asList("103"));
		Assert.assertEquals(repo.getAddendumIENSForNoteReadingAndVersion(101, id, v1), Arrays.asList("102"));
		// Addendum 102 is bound to note 101 at v1 only.
		Assert.assertTrue(repo.getAddendumIENSForNoteReadingAndVersion(101, id, v2).isEmpty());
		Assert.assertEquals(repo.getNoteIENsForReading(id), Arrays.asList("101", "103"));
	}

	/**
	 * A pick list template: rows grouped by Title into lists and values; a row whose ParentEventName
	 * is the event is a child value applying to the parent item named ParentTitle of a list.
	 */
	@Test
	public void pickListTemplateGivesListsAndChildValues() throws Exception {
		// Event 1003 gets four rows. The Size row names the event itself as ParentEventName, which
		// makes it a child value, and its ParentTitle, Drainage, is an item of the Wound list.
		DatabaseFixture.execute("INSERT INTO MedicalEvent (ID, Name, DisplayName, DataType, ValueQualifier, DataSource) "
				+ "VALUES (1003, 'Wound Check', 'Wound', 'String', 'PICK LIST TEMPLATE', 'SQL')",
			"INSERT INTO MedicalEventPickList (MedicalEventName, Title, Item, CanDocument, SelectMode, ParentEventName, ParentTitle) VALUES "
				+ "('Wound Check', 'Size', 'Drainage', false, 'SINGLE:[Small,Large]', 'Wound Check', 'Drainage'), "
				+ "('Wound Check', 'Depth', 'cm', false, 'DoubleValue', NULL, NULL), "
				+ "('Wound Check', 'Wound', 'Clean', false, 'SINGLE', NULL, NULL), "
				+ "('Wound Check', 'Wound', 'Drainage', true, 'SINGLE', NULL, NULL)");
		List<SerializableValue> items = new ArrayList<SerializableValue>(
			repo.findMedicalEvent("Wound Check").getSerializableValueContainer().getItems());
		Assert.assertEquals(items.size(), 3);
		PickList wound = (PickList) items.get(2);
		Assert.assertTrue(wound instanceof SinglePickList);
		// The Wound list takes its items in row order, and its SINGLE select mode makes it a
		// SinglePickList.
		Assert.assertEquals(wound.getList().toString(), "[Clean, Drainage]");
		Assert.assertEquals(wound.getChildren().size(), 1);
		PickListChild child = wound.getChildren().iterator().next();
		// Drainage is index 1 of [Clean, Drainage] and is the item ParentTitle names, so the child
		// applies there. Clean, at index 0, does not take it.
		Assert.assertTrue(child.applies(1));
		Assert.assertFalse(child.applies(0));
		PickList size = (PickList) child.getItems().iterator().next();
		// The child's choices come from the bracketed part of the Size row's select mode,
		// SINGLE:[Small,Large].
		Assert.assertEquals(size.getList().toString(), "[Small, Large]");
	}
}
