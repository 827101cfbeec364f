/*
 * Checks FlowsheetConfigurationRepository against the database. A flowsheet tree is written and
 * read back, owner properties and user preferences are laid over it, displayable flowsheets keep
 * their flags and order, and user preferences are stored by key. cleanTables runs before every
 * method, so each test starts from empty configuration tables and the two seeded events. describe
 * flattens a layout collection into nested bracketed text, so one string assertion covers ids,
 * names, types, flags and nesting. The first two tests share the tree that writeMainLayout builds,
 * so changing its shape changes what both of them expect.
 */
package com.lanrodex.flowsheet.configuration.model;

import com.lanrodex.flowsheet.domain.database.DatabaseFixture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class FlowsheetConfigurationRepositoryTest {

	/**
	 * Owner of every facility row written here. The layout test reads with owner 501 to show that
	 * rows are kept apart by owner.
	 */
	private static final String OWNER = "500";
	private FlowsheetConfigurationRepository repo = new FlowsheetConfigurationRepository();

	@BeforeMethod
	public void cleanTables() throws Exception {
		// Reseeds events 1001 and 1002, the ids that the leaf items of writeMainLayout carry.
		DatabaseFixture.cleanReadingsAndEvents();
		// The event cleanup leaves configuration rows alone, so every table the repository writes
		// is emptied here. Without this, an earlier test's rows would change the ids, the order
		// and the preferences read back.
		DatabaseFixture.execute("DELETE FROM FlowsheetItem", "DELETE FROM FlowsheetLayout",
			"DELETE FROM FlowsheetItemProperty", "DELETE FROM FlowsheetItemUserPreference", "DELETE FROM FlowsheetUserPreference");
	}

	/**
	 * Main > Vitals (dynamic) > [Temperature, Left > [Temperature, Blood Pressure]], Intake.
	 */
	private FlowsheetLayout writeMainLayout() throws Exception {
		repo.addDisplayableFlowsheet("Main", "No", "No", "Yes", "Yes", "Yes", OWNER, "FACILITY");
		// Of the three trailing flags, the first is read back as cumulative for Intake and the
		// third as dynamic for Vitals, as the layout test asserts.
		repo.addDisplayableSection("Vitals", OWNER, "FACILITY", "Section", "No", "No", "Yes");
		repo.addDisplayableSection("Intake", OWNER, "FACILITY", "Section", "Yes", "No", "No");
		repo.addDisplayableSection("Left", OWNER, "FACILITY", "SubSection", "No", "No", "No");
		// The inner nodes are fetched back from the repository, so each one carries its stored id.
		// Only the leaves are new objects.
		FlowsheetLayout head = repo.getFlowsheetItemByType("Main", "Flowsheet", OWNER, "FACILITY");
		FlowsheetLayout vitals = repo.getFlowsheetItemByType("Vitals", "Section", OWNER, "FACILITY", true);
		FlowsheetLayout left = repo.getFlowsheetItemByType("Left", "SubSection", OWNER, "FACILITY");
		head.add(vitals);
		vitals.add(new FlowsheetLayout(1001, "Temperature", "Double", "F"));
		vitals.add(left);
		// Temperature sits under both Vitals and Left, so one event can appear in more than one
		// place of a tree.
		left.add(new FlowsheetLayout(1001, "Temperature", "Double", "F"));
		left.add(new FlowsheetLayout(1002, "Blood Pressure", "String", "mmHg"));
		head.add(repo.getFlowsheetItemByType("Intake", "Section", OWNER, "FACILITY", true));
		// The owner's earlier rows for Main are removed before addLayout, so a second run of this
		// method replaces the tree.
		repo.deletePreviousLayout("Main", OWNER, "FACILITY");
		repo.addLayout(head, OWNER, "FACILITY", "Main", 0);
		return head;
	}

	/**
	 * Renders each layout as id, name/type, the cumulative and dynamic flags when set, and then
	 * its children through a recursive call. List.toString supplies the brackets and the commas,
	 * so a Vitals section holding one Temperature leaf shows as [n Vitals/Section dynamic [1001
	 * Temperature/Double]].
	 */
	private static String describe(Collection<FlowsheetLayout> layouts) {
		List<String> parts = new ArrayList<String>();
		for (FlowsheetLayout layout : layouts) {
			parts.add(layout.getId() + " " + layout.getName() + "/" + layout.getType()
				+ (layout.isCumulative() ? " cumulative" : "") + (layout.isDynamic() ? " dynamic" : "")
				+ (layout.hasChildren() ? " " + describe(layout.getChildren()) : ""));
		}
		return parts.toString();
	}

	@Test
	public void layoutReadsBackAsWritten() throws Exception {
		FlowsheetLayout head = writeMainLayout();
		// written again: the previous tree is replaced, not doubled
		head = writeMainLayout();
		Collection<FlowsheetLayout> layout = repo.getLayout("Main", OWNER, "FACILITY");
		// getLayout returns the nodes below the flowsheet root, so it is compared with head's
		// children and not with head.
		Assert.assertEquals(describe(layout), describe(head.getChildren()));
		Assert.assertTrue(describe(layout).contains("Vitals/Section dynamic [1001 Temperature/Double, "), describe(layout));
		Assert.assertTrue(describe(layout).contains("Intake/Section cumulative"), describe(layout));
		// The first child of the first section is the Temperature leaf of Vitals. It comes back
		// with its units and a value container of one item.
		FlowsheetLayout temperature = layout.iterator().next().getChildren().iterator().next();
		Assert.assertEquals(temperature.getUnitsDescription(), "F");
		Assert.assertEquals(temperature.getSerializableValueContainer().getItems().size(), 1);
		Assert.assertTrue(repo.getLayout("Main", "501", "FACILITY").isEmpty());
		// Event id 1001 names no configuration item, so the lookup gives null. The root's own id
		// finds Main.
		Assert.assertNull(repo.getFlowsheetItemByID("1001"));
		Assert.assertEquals(repo.getFlowsheetItemByID(head.getId().toString()).getName(), "Main");
	}

	@Test
	public void propertiesAndPreferencesShowOnTheLayout() throws Exception {
		writeMainLayout();
		// Owner properties override the flags given at creation: Vitals becomes cumulative and
		// Intake stops being one.
		repo.updateFlowsheetPropertyValue("Vitals", "Section", OWNER, "FACILITY", "IsCumulative", "Boolean", "Yes");
		repo.updateFlowsheetPropertyValue("Intake", "Section", OWNER, "FACILITY", "IsCumulative", "Boolean", "No");
		repo.updateFlowsheetItemUserPreference("Main", "Vitals", "Section", "7", "IsExpanded", "No");
		// Temperature is addressed by name and by the GraphStateType item type, within flowsheet
		// Main and for user 7 only.
		repo.updateFlowsheetItemUserPreference("Main", "Temperature", "GraphStateType", "7", "GraphState", "SELECTED");
		// The four-argument getLayout adds the named user's preferences. Sections keep the tree's
		// order, Vitals first and Intake second.
		List<FlowsheetLayout> sections = new ArrayList<FlowsheetLayout>(repo.getLayout("Main", OWNER, "FACILITY", "7"));
		Assert.assertTrue(sections.get(0).isCumulative());
		Assert.assertFalse(sections.get(1).isCumulative());
		Assert.assertFalse(sections.get(0).isExpanded());
		Assert.assertEquals(sections.get(0).getChildren().iterator().next().getGraphState(), GraphStateType.SELECTED);
		// another user's view has the owner's properties but not user 7's preferences
		sections = new ArrayList<FlowsheetLayout>(repo.getLayout("Main", OWNER, "FACILITY", "8"));
		Assert.assertTrue(sections.get(0).isCumulative());
		Assert.assertTrue(sections.get(0).isExpanded());
		Assert.assertEquals(sections.get(0).getChildren().iterator().next().getGraphState(), GraphStateType.NONE);

		// Sets GraphState back to NONE for user 7 on the GraphStateType items of Main.
		repo.resetFlowsheetItemUserPreferences("Main", "GraphStateType", "7", "GraphState", "NONE");
		sections = new ArrayList<FlowsheetLayout>(repo.getLayout("Main", OWNER, "FACILITY", "7"));
		Assert.assertEquals(sections.get(0).getChildren().iterator().next().getGraphState(), GraphStateType.NONE);
	}

	@Test
	public void tabsKeepTheirFlagsAndOrder() throws Exception {
		// The five flags come back in the printed order canAddSection, canAddReading, isActive,
		// isMandatory, isVisible. ED's Yes,Yes,No,No,Yes becomes truetruefalsefalsetrue.
		repo.addDisplayableFlowsheet("Main", "Yes", "Yes", "Yes", "Yes", "Yes", "7", "USER");
		repo.addDisplayableFlowsheet("ED", "Yes", "Yes", "No", "No", "Yes", "7", "USER");
		repo.addDisplayableFlowsheet("GI", "Yes", "Yes", "No", "No", "Yes", "7", "USER");
		// Adding a name that already exists changes nothing: Main keeps its five true flags.
		repo.addDisplayableFlowsheet("Main", "No", "No", "No", "No", "No", "7", "USER");
		// The update rewrites GI's flags and gives it order 5.0. GI then lists first, ahead of
		// Main and ED, which stay in the order they were added.
		repo.updateDisplayableFlowsheet("GI", "Yes", "No", "Yes", "No", "No", "7", "USER", 5.0);
		List<String> tabs = new ArrayList<String>();
		for (DisplayableFlowsheet tab : repo.getFlowsheets("7", "USER")) {
			tabs.add(tab.getName() + " " + tab.canAddSection() + tab.canAddReading() + tab.isActive() + tab.isMandatory() + tab.isVisible());
		}
		Assert.assertEquals(tabs.toString(), "[GI truefalsetruefalsefalse, Main truetruetruetruetrue, ED truetruefalsefalsetrue]");
		// Flowsheets are kept per owner type, so the same id under UNIT finds none.
		Assert.assertTrue(repo.getFlowsheets("7", "UNIT").isEmpty());
		Assert.assertNull(repo.findDisplayableFlowsheet("GU", "7", "USER"));
	}

	@Test
	public void userPreferencesByKey() throws Exception {
		Assert.assertNull(repo.getFlowsheetUserPreference("7", "TimeRange"));
		repo.addOrUpdateFlowsheetUserPreference("7", "TimeRange", "{\"span\":1}");
		// A second write under the same user and key replaces the value. User 8's row under the
		// same key leaves user 7's value alone.
		repo.addOrUpdateFlowsheetUserPreference("7", "TimeRange", "{\"span\":2}");
		repo.addOrUpdateFlowsheetUserPreference("8", "TimeRange", "{\"span\":3}");
		Assert.assertEquals(repo.getFlowsheetUserPreference("7", "TimeRange"), "{\"span\":2}");
	}
}
