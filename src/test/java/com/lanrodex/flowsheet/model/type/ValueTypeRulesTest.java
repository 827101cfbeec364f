/*
 * Checks how pick lists keep their selections and the rules for their round trips. It also checks
 * that a container of mixed value types serializes item by item into a JSON array. Two builders,
 * skinTemp and row, give each test a fresh instance with a fixed layout, because deserializing
 * relies on the target having the same items in the same order. The container is also
 * round-tripped through Java object serialization, and text that is not a JSON array is rejected.
 */
package com.lanrodex.flowsheet.model.type;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.testng.annotations.Test;

import com.lanrodex.ovid.domain.ov.OvidDomainException;

/**
 * Selection, container and pick-list round-trip rules.
 */
public class ValueTypeRulesTest {

	/**
	 * Choice order matters to the tests: 0 is WARM, 1 is COOL and 2 is the documented Other. The
	 * string child is tied to choice 0 only, so its text shows in brackets after WARM, as in
	 * WARM[hands].
	 */
	private static SinglePickList skinTemp() {
		Collection<SelectableItem> items = new ArrayList<SelectableItem>();
		items.add(new SelectableItem("WARM"));
		items.add(new SelectableItem("COOL"));
		items.add(new DocumentedSelectableItem("Other", false, ""));
		SinglePickList list = new SinglePickList("Skin Temp", items);
		PickListChild child = new PickListChild(new StringValue("How so?", ""));
		child.setApplyTo(0);
		list.addChild(child);
		return list;
	}

	/**
	 * The items are added in order as integer, single pick, multi pick, date-time and fall risk
	 * table. The container test reaches them by these positions, and the serialized array follows
	 * the same order.
	 */
	private static SerializableValueContainer row() {
		SerializableValueContainer svc = new SerializableValueContainer(new IntegerValue("Pulse"));
		svc.add(skinTemp());
		svc.add(new MultiPickList("Rhythm", new String[] { "sinus", "flutter", "fibrillation" }));
		svc.add(new DateTimeValue("Last dose"));
		svc.add(ScoreTableFactory.makeFallRiskAssessment("Fall Risk"));
		return svc;
	}

	@Test
	public void singlePickListKeepsOneSelection() {
		SinglePickList list = new SinglePickList("x", new String[] { "a", "b", "c" });
		assertNull(list.getSelectedItem());
		// Selecting again replaces the earlier choice rather than adding to it.
		list.select(0);
		list.select(2);
		assertEquals(list.getSelectedList().size(), 1);
		assertEquals(list.getSelectedItem().getItem(), "c");
		// An index past the end (5 of 3 choices) is ignored, so c stays selected.
		list.select(5);
		assertEquals(list.getSelectedItem().getItem(), "c");
		assertEquals(list.getValue(), "c");

		MultiPickList multi = new MultiPickList("y", new String[] { "a", "b", "c" });
		multi.select(0);
		multi.select(2);
		// A multi pick list joins its selections in list order with a comma and a space.
		assertEquals(multi.getValue(), "a, c");
	}

	@Test
	public void pickListRoundTripKeepsDocumentAndChild() throws OvidDomainException {
		SinglePickList list = skinTemp();
		// The document is set on Other, and then the selection moves to WARM. The document stays
		// on the item and shows later as Other: Clammy once Other is selected again.
		list.select(2);
		((DocumentedSelectableItem) list.getSelectedItem()).setDocument("Clammy");
		list.select(0);
		list.getChildren().iterator().next().getItems().iterator().next().setValue("hands");
		String saved = list.serialize();
		assertEquals(list.getValue(), "WARM[hands]");

		SinglePickList copy = skinTemp();
		// The copy starts on COOL, so the checks show that deserialize replaces the selection
		// rather than merging with it.
		copy.select(1);
		copy.deserialize(saved);
		assertEquals(copy.serialize(), saved);
		assertEquals(copy.getValue(), "WARM[hands]");

		list.select(2);
		copy.deserialize(list.serialize());
		assertEquals(copy.getValue(), "Other: Clammy");

		// A list with no child and fewer choices still takes what it can hold.
		SinglePickList bare = new SinglePickList("Skin Temp", new String[] { "WARM", "COOL" });
		// The saved text restores WARM and also gives the bare list a child that applies to choice
		// 0.
		bare.deserialize(saved);
		assertEquals(bare.getValue(), "WARM");
		assertTrue(bare.getChildren().iterator().next().applies(0));
		// Other is choice 2, which a two-choice list cannot hold, so the list ends with no
		// selection.
		bare.deserialize(list.serialize());
		assertNull(bare.getSelectedItem());
	}

	@Test
	public void containerRoundTripsItemByItem() throws Exception {
		SerializableValueContainer svc = row();
		Object[] items = svc.getItems().toArray();
		((IntegerValue) items[0]).setValue(Integer.valueOf(72));
		((SinglePickList) items[1]).select(1);
		((MultiPickList) items[2]).select(0);
		((MultiPickList) items[2]).select(1);
		((DateTimeValue) items[3]).setValue("2024-03-01 08:30:00");
		((ScoreTable) items[4]).getRows().iterator().next().getItems().toArray(new ScoreItem[0])[1].setSelected(true);
		// The selections are 72, COOL, sinus and flutter, a date, and item 1 of the table's first
		// row, which shows below as History of Falling: Yes=25. In the serialized form, each item
		// becomes one array entry in container order, for example {"iv":72} for the integer and
		// {"pklst":{"sels":[1]}} for the single pick.
		String saved = svc.serialize();
		assertTrue(saved.startsWith("[{\"iv\":72},{\"pklst\":{\"sels\":[1]}"), saved);
		String value = svc.getValue();
		assertEquals(value, "72,COOL,sinus, flutter,2024-03-01 08:30:00,Fall Risk: [total: 25] [History of Falling: Yes=25]"
				+ " [Secondary Diagnosis: ] [Ambulatory Aid: ] [IV or IV Access: ] [Gait: ] [Mental Status: ]");

		SerializableValueContainer fresh = row();
		// Deserialize returns the display value of the restored items.
		assertEquals(fresh.deserialize(saved), value);
		assertEquals(fresh.serialize(), saved);

		// Mock profiles keep layouts with Java serialization.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Writes and reads the container with Java object serialization. The copy must serialize
		// to the same JSON text.
		new ObjectOutputStream(bytes).writeObject(fresh);
		SerializableValueContainer back = (SerializableValueContainer) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(back.serialize(), saved);
	}

	@Test
	public void containerRejectsTextThatIsNotAnArray() {
		try {
			// A JSON object where an array is expected must fail with an OvidDomainException that
			// wraps the JSONException.
			row().deserialize("{\"iv\":1}");
			// This is reached only if no exception was thrown, and it then fails the test.
			assertFalse(true, "expected OvidDomainException");
		} catch (OvidDomainException ex) {
			assertTrue(ex.getCause() instanceof org.json.JSONException);
		}
	}
}
