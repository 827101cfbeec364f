/*
 * Runs FlowsheetLayoutLoader on small CSV files written to temporary files, then checks through
 * FlowsheetConfigurationRepository which rows were stored for one owner id. Each test first
 * deletes that owner's items and layouts and recreates three test medical events, so no test
 * depends on another test's rows. In the items file each header line switches between sheet,
 * section and subsection records; the layout file places events under a sheet, section and
 * subsection by column.
 */
package com.lanrodex.flowsheet.configuration.install;

import com.lanrodex.flowsheet.configuration.model.DisplayableFlowsheet;
import com.lanrodex.flowsheet.configuration.model.FlowsheetConfigurationException;
import com.lanrodex.flowsheet.configuration.model.FlowsheetConfigurationRepository;
import com.lanrodex.flowsheet.configuration.model.FlowsheetLayout;
import com.lanrodex.flowsheet.domain.database.DatabaseFixture;
import com.lanrodex.fmdomain.FMInstitution;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * The rules of the two CSV files, loaded for a facility id no institution has.
 */
public class FlowsheetLayoutLoaderParsingTest {

	private static final String OWNER = "9905";
	private static final String LAYOUT_HEADER = "Flowsheet,Section,SubSection,MedicalEvent";
	private FlowsheetConfigurationRepository repo = new FlowsheetConfigurationRepository();
	private FMInstitution facility = new FMInstitution();
	private FlowsheetLayoutLoader loader;

	@BeforeMethod
	public void cleanOwner() throws Exception {
		facility.setIEN(OWNER);
		// Events are matched by their name prefix, so only the three events this test creates are
		// removed and inserted again.
		DatabaseFixture.execute("DELETE FROM FlowsheetItem WHERE Owner = '" + OWNER + "'",
			"DELETE FROM FlowsheetLayout WHERE Owner = '" + OWNER + "'",
			"DELETE FROM MedicalEvent WHERE Name LIKE 'Loader Test %'",
			"INSERT INTO MedicalEvent (Name, DisplayName, DataType, DataSource) VALUES ('Loader Test A', 'A', 'String', 'SQL'), "
				+ "('Loader Test B', 'B', 'String', 'SQL'), ('Loader Test C', 'C', 'String', 'SQL')");
		loader = new FlowsheetLayoutLoader();
	}

	private static String file(String... lines) throws Exception {
		Path path = Files.createTempFile("loader", ".csv");
		// deleteOnExit removes the file when the JVM exits, not at the end of the test.
		path.toFile().deleteOnExit();
		Files.write(path, Arrays.asList(lines));
		return path.toString();
	}

	private void loadSheets(String... names) throws Exception {
		String[] lines = new String[names.length + 1];
		lines[0] = "Flowsheet,Can Add Section,Can Add Reading,Is Mandatory";
		for (int i = 0; i < names.length; i++) {
			// Each sheet can add sections and readings and is not mandatory.
			lines[i + 1] = names[i] + ",Yes,Yes,No";
		}
		loader.loadFlowsheetItems(file(lines), facility);
	}

	private String layoutOf(String sheet) throws Exception {
		// Stripping the prefix turns "Loader Test A" into "A", which keeps the expected trees
		// short.
		return FlowsheetLayoutLoaderTest.describe(repo.getLayout(sheet, OWNER, "FACILITY")).replace("Loader Test ", "");
	}

	@Test
	public void instructionsLineIsSkippedAndHeadersSwitchTheRecordType() throws Exception {
		loader.loadFlowsheetItems(file("Instructions: anything, commas too",
			"Flowsheet,Can Add Section,Can Add Reading,Is Mandatory", "Sheet A,Yes,No,Yes", "\"main\",\"No\",\"No\",\"No\"",
			"Section,Name", "Intake", "Lab Result", "OB/GYN", "SubSection,Name", "Part"), facility);
		DisplayableFlowsheet sheet = repo.findDisplayableFlowsheet("Sheet A", OWNER, "FACILITY");
		// The row "Yes,No,Yes" gives canAddSection true, canAddReading false and isMandatory true.
		// The sheet is not active but is visible, while the quoted "main" row is active.
		Assert.assertEquals(new boolean[] {sheet.canAddSection(), sheet.canAddReading(), sheet.isMandatory(), sheet.isActive(), sheet.isVisible()},
			new boolean[] {true, false, true, false, true});
		Assert.assertTrue(repo.findDisplayableFlowsheet("main", OWNER, "FACILITY").isActive());
		Assert.assertTrue(repo.findDisplayableSection("Intake", OWNER, "FACILITY").isCumulative());
		FlowsheetLayout lab = repo.getFlowsheetItemByType("Lab Result", "Section", OWNER, "FACILITY");
		// Lab Result and OB/GYN are both dynamic sections, but only Lab Result is read-only.
		Assert.assertTrue(lab.isDynamic() && lab.isReadOnly());
		FlowsheetLayout obgyn = repo.getFlowsheetItemByType("OB/GYN", "Section", OWNER, "FACILITY");
		Assert.assertTrue(obgyn.isDynamic() && !obgyn.isReadOnly());
		Assert.assertNotNull(repo.getFlowsheetItemByType("Part", "SubSection", OWNER, "FACILITY"));
		// A SubSection record is stored as an item of type SubSection but is not a displayable
		// section.
		Assert.assertNull(repo.findDisplayableSection("Part", OWNER, "FACILITY"));
		Assert.assertNull(repo.findDisplayableFlowsheet("Instructions: anything", OWNER, "FACILITY"));
	}

	@Test
	public void rejectedRowsAreSkippedAndTheFileEndsAtTheFirstEmptyLine() throws Exception {
		loader.loadFlowsheetItems(file("Flowsheet,Can Add Section,Can Add Reading,Is Mandatory",
			"Short,Yes,Yes,", "Sheet A,Yes,Yes,No", ",Yes,Yes,No", "Section,Name", "Two,Parts", "Kept", "", "After"), facility);
		// Of the three sheet rows, "Short" has an empty last field and the third row has an empty
		// name, so only Sheet A is stored.
		Assert.assertEquals(repo.getFlowsheets(OWNER, "FACILITY").size(), 1);
		Assert.assertNotNull(repo.findDisplayableFlowsheet("Sheet A", OWNER, "FACILITY"));
		Assert.assertNull(repo.findDisplayableSection("Two", OWNER, "FACILITY"));
		Assert.assertNotNull(repo.findDisplayableSection("Kept", OWNER, "FACILITY"));
		// The empty line ends the file, so "After" is never read.
		Assert.assertNull(repo.findDisplayableSection("After", OWNER, "FACILITY"));
		try {
			loader.loadFacilityLayout(file(LAYOUT_HEADER, "Sheet A,Kept,,"), facility);
			Assert.fail("a layout row of 2 parts was loaded");
		} catch (FlowsheetConfigurationException e) {
			// The two trailing empty fields of "Sheet A,Kept,," are not counted, so the row has 2
			// parts instead of 4.
			Assert.assertTrue(e.getMessage().contains("expected 4 parts to the configuration row, but got 2"), e.getMessage());
		}
	}

	@Test
	public void emptySheetAndSectionAreInheritedButNotTheSubSection() throws Exception {
		loadSheets("Sheet A", "Sheet B");
		// An empty sheet or section cell repeats the value from the row above, but an empty
		// subsection cell does not. So "Loader Test C" lands directly under One, "dynamic" in the
		// event column makes Lab Result a dynamic section, and Sheet B's row takes section Two.
		loader.loadFacilityLayout(file("Instructions: rows below", LAYOUT_HEADER, "Sheet A,One,,Loader Test A",
			",,Sub,Loader Test B", ",,,Loader Test C", ",Lab Result,,dynamic", ",Two,,Loader Test B", "Sheet B,,,Loader Test A"), facility);
		// replaceAll drops the =id parts so the check does not depend on event ids.
		Assert.assertEquals(layoutOf("Sheet A").replaceAll("=\\d+", ""), "[One[A, Sub[B], C], Lab Result*, Two[B]]");
		Assert.assertEquals(layoutOf("Sheet B").replaceAll("=\\d+", ""), "[Two[A]]");
		Assert.assertNotNull(repo.findDisplayableSection("One", OWNER, "FACILITY"));
	}

	@Test
	public void unknownEventNameStopsTheLoad() throws Exception {
		loadSheets("Sheet A", "Sheet B");
		try {
			loader.loadFacilityLayout(file(LAYOUT_HEADER, "Sheet A,One,,Loader Test A", "Sheet B,One,,No Such Event",
				",,,Loader Test B"), facility);
			Assert.fail("loaded an unknown event");
		} catch (FlowsheetConfigurationException e) {
			// The load stops at the bad row, so the row after it is never reached.
			Assert.assertEquals(e.getMessage(), "unable to find a medical event named No Such Event");
		}
		// the sheet finished before the bad row stays written
		Assert.assertEquals(layoutOf("Sheet A").replaceAll("=\\d+", ""), "[One[A]]");
		// Sheet B keeps no rows, because its only row failed.
		Assert.assertEquals(layoutOf("Sheet B"), "[]");
	}
}
