package com.lanrodex.flowsheet.model.type;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Builds the standard assessment score tables: the Glasgow coma scale, the Braden scale for
 * pressure ulcer (skin) risk and the Morse fall scale. One selection per row; the total is the
 * sum of the selected scores.
 */
public class ScoreTableFactory {

	private ScoreTableFactory() {
	}

	/**
	 * Glasgow coma scale: eye (1-4), verbal (1-5) and motor (1-6) response, total 3 to 15.
	 */
	public static ScoreTable makeGlasgowChart(String name) {
		ScoreTable table = newTable(name);
		table.add(row("Eye Opening", new String[] { "Spontaneous", "To speech",
				"To pain", "None" }, new int[] { 4, 3, 2, 1 }));
		table.add(row("Verbal Response", new String[] { "Oriented", "Confused",
				"Inappropriate words", "Incomprehensible sounds", "None" },
				new int[] { 5, 4, 3, 2, 1 }));
		table.add(row("Motor Response", new String[] { "Obeys commands",
				"Localizes pain", "Withdraws from pain", "Abnormal flexion",
				"Extension", "None" }, new int[] { 6, 5, 4, 3, 2, 1 }));
		return table;
	}

	/**
	 * Braden scale: six rows scored 1 to 4 (friction and shear 1 to 3), total 6 to 23; a lower
	 * total means a higher risk.
	 */
	public static ScoreTable makeSkinRiskAssessment(String name) {
		ScoreTable table = newTable(name);
		table.add(row("Sensory Perception", new String[] { "Completely limited",
				"Very limited", "Slightly limited", "No impairment" },
				new int[] { 1, 2, 3, 4 }));
		table.add(row("Moisture", new String[] { "Constantly moist",
				"Very moist", "Occasionally moist", "Rarely moist" },
				new int[] { 1, 2, 3, 4 }));
		table.add(row("Activity", new String[] { "Bedfast", "Chairfast",
				"Walks occasionally", "Walks frequently" }, new int[] { 1, 2, 3, 4 }));
		table.add(row("Mobility", new String[] { "Completely immobile",
				"Very limited", "Slightly limited", "No limitation" },
				new int[] { 1, 2, 3, 4 }));
		table.add(row("Nutrition", new String[] { "Very poor",
				"Probably inadequate", "Adequate", "Excellent" },
				new int[] { 1, 2, 3, 4 }));
		table.add(row("Friction and Shear", new String[] { "Problem",
				"Potential problem", "No apparent problem" }, new int[] { 1, 2, 3 }));
		return table;
	}

	/**
	 * Morse fall scale: six rows, total 0 to 125; a higher total means a higher risk.
	 */
	public static ScoreTable makeFallRiskAssessment(String name) {
		ScoreTable table = newTable(name);
		table.add(row("History of Falling", new String[] { "No", "Yes" },
				new int[] { 0, 25 }));
		table.add(row("Secondary Diagnosis", new String[] { "No", "Yes" },
				new int[] { 0, 15 }));
		table.add(row("Ambulatory Aid", new String[] {
				"None / bed rest / nurse assist", "Crutches / cane / walker",
				"Furniture" }, new int[] { 0, 15, 30 }));
		table.add(row("IV or IV Access", new String[] { "No", "Yes" },
				new int[] { 0, 20 }));
		table.add(row("Gait", new String[] { "Normal / bed rest / wheelchair",
				"Weak", "Impaired" }, new int[] { 0, 10, 20 }));
		table.add(row("Mental Status", new String[] { "Oriented to own ability",
				"Overestimates or forgets limitations" }, new int[] { 0, 15 }));
		return table;
	}

	private static ScoreTable newTable(String name) {
		ScoreTable table = new ScoreTable(name);
		table.setShowRowTitles(true);
		table.setAllowMultiplePerRow(false);
		return table;
	}

	private static ScoreRow row(String title, String[] labels, int[] scores) {
		Collection<ScoreItem> items = new ArrayList<ScoreItem>();
		for (int i = 0; i < labels.length; i++) {
			items.add(new ScoreItem(labels[i], false, Integer.valueOf(scores[i])));
		}
		return new ScoreRow(title, items);
	}
}
