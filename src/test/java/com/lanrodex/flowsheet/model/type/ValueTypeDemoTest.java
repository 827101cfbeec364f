/*
 * Checks that value types come back unchanged after a serialize, reset and deserialize cycle. Each
 * round trip follows the same steps: make selections, save the serialized text and the display
 * value, reset, check the cleared state, then deserialize and compare with what was saved. It
 * covers the demo mains, a skin description, a pulse-ox qualifier and the score tables built by
 * ScoreTableFactory.
 */
package com.lanrodex.flowsheet.model.type;

import static org.testng.Assert.assertEquals;

import org.testng.annotations.Test;

/**
 * Job 4: the value types serialize, reset and deserialize back as their demo mains do.
 */
public class ValueTypeDemoTest {

	@Test
	public void demoMainsWithAssertsRun() throws Exception {
		// The mains are run as plain methods, so this test fails only if one of them throws.
		RemoteImageValue.main(new String[0]);
		VitalQualifierTemplate.main(new String[0]);
	}

	@Test
	public void skinDescriptionAndPulseOxRoundTrip() throws Exception {
		SkinDescription skin = new SkinDescription();
		// Index 1 of the body part list shows as Head, which is the prefix asserted on the display
		// value below.
		skin.getBodyPart().select(1);
		skin.getStage().select(1);
		skin.getPeriWoundTissue().select(3);
		String saved = skin.serialize();
		String value = skin.getValue();
		// After reset nothing is selected, so the saved text is the only copy of the selections.
		skin.reset();
		assertEquals(skin.getBodyPart().getSelectedItem(), null);
		skin.deserialize(saved);
		assertEquals(skin.serialize(), saved);
		assertEquals(skin.getValue(), value);
		assertEquals(value.substring(0, 15), "Body Part[Head]");

		// The qualifier has three choices, A to C, plus the two numbers 50.0 and 100.0. Select(2)
		// picks C.
		PulseOxVitalQualifier pox = new PulseOxVitalQualifier("test", "1", 50.0, 100.0, new String[] { "A", "B", "C" });
		pox.select(2);
		saved = pox.serialize();
		pox.reset();
		// Reset leaves no selection and zeroes the flow rate and concentration. Deserializing the
		// saved text restores C and the two numbers.
		assertEquals(pox.getValue(), ",FlowRate:0.0,Concentration:0.0");
		pox.deserialize(saved);
		assertEquals(pox.getValue(), "C,FlowRate:50.0,Concentration:100.0");
	}

	@Test
	public void scoreTablesTotalTheSelectedScores() throws Exception {
		ScoreTable gcs = ScoreTableFactory.makeGlasgowChart("GCS");
		for (ScoreRow row : gcs.getRows()) {
			// Selects the first item of every row, and the total of 15 is the sum over those
			// items. A reset table serializes as an empty stbl object.
			row.getItems().iterator().next().setSelected(true);
		}
		assertEquals(gcs.getValue().substring(0, 17), "GCS: [total: 15] ");
		String saved = gcs.serialize();
		gcs.reset();
		assertEquals(gcs.serialize(), "{\"stbl\":{}}");
		gcs.deserialize(saved);
		assertEquals(gcs.serialize(), saved);

		assertEquals(ScoreTableFactory.makeSkinRiskAssessment("Braden").getRows().size(), 6);
		assertEquals(ScoreTableFactory.makeFallRiskAssessment("Morse").getRows().size(), 6);
		// A freshly made table with nothing selected totals 0 and takes its display name as the
		// value prefix.
		assertEquals(ScoreTableFactory.makeFallRiskAssessment("Morse 50%").getValue().substring(0, 22), "Morse 50%: [total: 0] ");
	}
}
