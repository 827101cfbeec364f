/*
 * Models a skin or wound assessment as eight single-choice pick lists: body part, two location
 * axes, stage, appearance, drainage, odor and surrounding tissue. Both constructors fill every
 * list with fixed choices. serialize nests each list's own JSON under a short key inside one
 * "skind" object, and deserialize reads those same keys back into the existing lists, so the key
 * names in the two methods must stay in step. reset clears every list, getValue renders them as
 * readable Name[value] pairs, and main walks a select, serialize, reset, deserialize round trip.
 */
package com.lanrodex.flowsheet.model.type;

import org.json.JSONException;
import org.json.JSONObject;
import com.lanrodex.ovid.domain.ov.OvidDomainException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class SkinDescription extends SerializableValue implements Serializable {

	/** Body part selection. */
	private SinglePickList bodyPart = null;

	/** Dorso-ventral selection. */
	private SinglePickList dorsoventralLocation = null;

	/** Medi-lateral selection. */
	private SinglePickList mediolateralLocation = null;

	/** Wound stage. */
	private SinglePickList stage = null;

	/** Wound appearance. */
	private SinglePickList appearance = null;
	
	/** Wound drainage. */
	private SinglePickList drainage = null;
	
	/** Wound odor. */
	private SinglePickList odor = null;
	
	/** Peri-wound-tissue selection. */
	private SinglePickList periWoundTissue = null;


	/** Parameterless constructor. */
	public SkinDescription() {
		// Default name used when none is given; initialize runs right after super so all eight
		// lists exist before any getter or serialize call.
		super("Skin Description");
		this.initialize();
	}
	
	/** Parameterized constructor. */
	public SkinDescription(String name) {
		super(name);
		this.initialize();
	}


	/** @return the appearance */
	@javax.xml.bind.annotation.XmlElement(name = "appearance")
	public SinglePickList getAppearance() {
		return appearance;
	}

	/**	 @param appearance the appearance to set */
	public void setAppearance(SinglePickList appearance) {
		// serialize, reset and getValue call into every list without null checks, so each setter's
		// argument must be non-null.
		this.appearance = appearance;
	}

	/** @return the bodyPart */
	@javax.xml.bind.annotation.XmlElement(name = "bodyPart")
	public SinglePickList getBodyPart() {
		return bodyPart;
	}

	/** @param bodyPart the bodyPart to set */
	public void setBodyPart(SinglePickList bodyPart) {
		this.bodyPart = bodyPart;
	}

	/** @return the dorsoventralLocation */
	@javax.xml.bind.annotation.XmlElement(name = "dorsoventralLocation")
	public SinglePickList getDorsoventralLocation() {
		return dorsoventralLocation;
	}

	/** @param dorsoventralLocation the dorsoventralLocation to set */
	public void setDorsoventralLocation(SinglePickList dorsoventralLocation) {
		this.dorsoventralLocation = dorsoventralLocation;
	}

	/** @return the drainage */
	@javax.xml.bind.annotation.XmlElement(name = "drainage")
	public SinglePickList getDrainage() {
		return drainage;
	}

	/** @param drainage the drainage to set */
	public void setDrainage(SinglePickList drainage) {
		this.drainage = drainage;
	}

	/** @return the mediolateralLocation */
	@javax.xml.bind.annotation.XmlElement(name = "mediolateralLocation")
	public SinglePickList getMediolateralLocation() {
		return mediolateralLocation;
	}

	/** @param mediolateralLocation the mediolateralLocation to set */
	public void setMediolateralLocation(SinglePickList mediolateralLocation) {
		this.mediolateralLocation = mediolateralLocation;
	}

	/** @return the odor */
	@javax.xml.bind.annotation.XmlElement(name = "odor")
	public SinglePickList getOdor() {
		return odor;
	}

	/** @param odor the odor to set */
	public void setOdor(SinglePickList odor) {
		this.odor = odor;
	}

	/** @return the periWoundTissue */
	@javax.xml.bind.annotation.XmlElement(name = "periWoundTissue")
	public SinglePickList getPeriWoundTissue() {
		return periWoundTissue;
	}

	/** @param periWoundTissue the periWoundTissue to set */
	public void setPeriWoundTissue(SinglePickList periWoundTissue) {
		this.periWoundTissue = periWoundTissue;
	}

	/** @return the stage */
	@javax.xml.bind.annotation.XmlElement(name = "stage")
	public SinglePickList getStage() {
		return stage;
	}

	/** @param stage the stage to set */
	public void setStage(SinglePickList stage) {
		this.stage = stage;
	}

	/** Initialize all the instance variables. */
	private void initialize() {

		// Body-part scores rise by one per entry, from 0 for Unknown to 26 for Foot, matching the
		// order the items are added.
		Collection<SelectableItem> items = new ArrayList<SelectableItem>();
		items.add(new ScoreItem("Unknown", false, Integer.valueOf(0)));
		items.add(new ScoreItem("Head", false, Integer.valueOf(1)));
		items.add(new ScoreItem("Face", false, Integer.valueOf(2)));
		items.add(new ScoreItem("Forehead", false, Integer.valueOf(3)));
		items.add(new ScoreItem("Cheek", false, Integer.valueOf(4)));
		items.add(new ScoreItem("Nose", false, Integer.valueOf(5)));
		items.add(new ScoreItem("Chin", false, Integer.valueOf(6)));
		items.add(new ScoreItem("Mouth", false, Integer.valueOf(7)));
		items.add(new ScoreItem("Eye", false, Integer.valueOf(8)));
		items.add(new ScoreItem("UpperChest", false, Integer.valueOf(9)));
		items.add(new ScoreItem("LowerChest", false, Integer.valueOf(10)));
		items.add(new ScoreItem("UpperAbdomen", false, Integer.valueOf(11)));
		items.add(new ScoreItem("LowerAbdomen", false, Integer.valueOf(12)));
		items.add(new ScoreItem("UpperBack", false, Integer.valueOf(13)));
		items.add(new ScoreItem("LowerBack", false, Integer.valueOf(14)));
		items.add(new ScoreItem("Neck", false, Integer.valueOf(15)));
		items.add(new ScoreItem("Shoulder", false, Integer.valueOf(16)));
		items.add(new ScoreItem("UpperArm", false, Integer.valueOf(17)));
		items.add(new ScoreItem("LowerArm", false, Integer.valueOf(18)));
		items.add(new ScoreItem("Hand", false, Integer.valueOf(19)));
		items.add(new ScoreItem("Palm", false, Integer.valueOf(20)));
		items.add(new ScoreItem("Buttock", false, Integer.valueOf(21)));
		items.add(new ScoreItem("UpperLeg", false, Integer.valueOf(22)));
		items.add(new ScoreItem("LowerLeg", false, Integer.valueOf(23)));
		items.add(new ScoreItem("Ankle", false, Integer.valueOf(24)));
		items.add(new ScoreItem("Knee", false, Integer.valueOf(25)));
		items.add(new ScoreItem("Foot", false, Integer.valueOf(26)));
		
		// This label is what getValue prints before the bracketed value.
		this.bodyPart = new SinglePickList("Body Part", items);

		// A new ArrayList is made instead of clearing the old one, so the collection already
		// handed to the body-part list is left unchanged.
		items = new ArrayList<SelectableItem>();
		// Dorsoventral scores run 0 (None) to 4 (Outer).
		items.add(new ScoreItem("None", false, Integer.valueOf(0)));
		items.add(new ScoreItem("Dorsal", false, Integer.valueOf(1)));
		items.add(new ScoreItem("Ventral", false, Integer.valueOf(2)));
		items.add(new ScoreItem("Inner", false, Integer.valueOf(3)));
		items.add(new ScoreItem("Outer", false, Integer.valueOf(4)));

		this.dorsoventralLocation = new SinglePickList("Dorsoventral Location", items);

		items = new ArrayList<SelectableItem>();
		// There is no "None" entry here: Medial takes score 0, then Left 1 and Right 2.
		items.add(new ScoreItem("Medial", false, Integer.valueOf(0)));
		items.add(new ScoreItem("Left", false, Integer.valueOf(1)));
		items.add(new ScoreItem("Right", false, Integer.valueOf(2)));

		this.mediolateralLocation = new SinglePickList("Mediolateral Location", items);

		// The remaining five lists are built from plain label arrays, so their choices carry no
		// explicit score.
		this.stage = new SinglePickList("Stage", new String [] {
			"Reddened area (intact skin)",
			"Blister, skin break",
			"Skin break exposing subcutaneous tissue",
			"Skin break exposing muscle and/or bone"});

		this.appearance = new SinglePickList("Appearance", new String [] {"Pink / Clean", "Slough", "Eschar"});

		this.drainage = new SinglePickList("Drainage", new String [] {"None", "Serous", "Sero-sanguineous", "Purulent"});

		this.odor = new SinglePickList("Odor", new String [] {"None", "Mild", "Foul"});

		this.periWoundTissue = new SinglePickList("Peri-Wound Tissue", new String [] {"Within Normal Limits", "Reddened", "Darkened", "Macerated"});
	}


	/** {@inheritDoc} */
	public String serialize() throws OvidDomainException {
		try {
			// Inherited step run before the new string is built and then stored with
			// setSerializedValue below.
			this.resetSerialization();

			JSONObject jo = new JSONObject();
			// Each list's serialize output is parsed back into a JSONObject so it nests as an
			// object rather than a quoted string. The short keys body, dorso, medio, stage,
			// appearance, drainage, odor and peri are the ones deserialize looks up. Child output
			// that isn't valid JSON throws JSONException here.
			jo.accumulate("body", new JSONObject(this.bodyPart.serialize()));
			jo.accumulate("dorso", new JSONObject(this.dorsoventralLocation.serialize()));
			jo.accumulate("medio", new JSONObject(this.mediolateralLocation.serialize()));
			jo.accumulate("stage", new JSONObject(this.stage.serialize()));
			jo.accumulate("appearance", new JSONObject(this.appearance.serialize()));
			jo.accumulate("drainage", new JSONObject(this.drainage.serialize()));
			jo.accumulate("odor", new JSONObject(this.odor.serialize()));
			jo.accumulate("peri", new JSONObject(this.periWoundTissue.serialize()));

			JSONObject jo2 = new JSONObject();
			// Gives the shape {"skind":{"body":{...},...,"peri":{...}}}, which deserialize unwraps
			// with getJSONObject("skind").
			jo2.accumulate("skind", jo);

			this.setSerializedValue(jo2.toString());

			return this.getSerializedValue();

		} catch (JSONException ex) {
			// JSON errors reach callers as the domain exception, the only checked type this method
			// declares.
			throw new OvidDomainException(ex);
		}
	}


	/** {@inheritDoc} */
	public void deserialize(String serializedValue) throws OvidDomainException {

		try {

			// Clears this value and every list first, so state from before the call isn't mixed
			// with what is loaded.
			this.reset();

			JSONObject mjo = new JSONObject(serializedValue);

			// A missing "skind" wrapper or a missing child key throws JSONException, which is
			// rethrown as OvidDomainException. Any lists before the failing key have already been
			// loaded by then.
			JSONObject skind = mjo.getJSONObject("skind");

			// get(...).toString() turns each nested object back into the JSON text that the
			// matching list's deserialize takes.
			this.bodyPart.deserialize(skind.get("body").toString());
			this.dorsoventralLocation.deserialize(skind.get("dorso").toString());
			this.mediolateralLocation.deserialize(skind.get("medio").toString());
			this.stage.deserialize(skind.get("stage").toString());
			this.appearance.deserialize(skind.get("appearance").toString());
			this.drainage.deserialize(skind.get("drainage").toString());
			this.odor.deserialize(skind.get("odor").toString());
			this.periWoundTissue.deserialize(skind.get("peri").toString());

		} catch (JSONException ex) {
			throw new OvidDomainException(ex);
		}
	}


	/** {@inheritDoc} */
	public void reset() {
		// Resets the inherited state, then each of the eight lists in the order serialize writes
		// them.
		super.reset();

		this.bodyPart.reset();
		this.dorsoventralLocation.reset();
		this.mediolateralLocation.reset();
		this.stage.reset();
		this.appearance.reset();
		this.drainage.reset();
		this.odor.reset();
		this.periWoundTissue.reset();
	}


	/** {@inheritDoc} */
	public String getValue() {

		StringBuffer sb = new StringBuffer();

		// Builds one line such as Body Part[x] Dorsoventral Location[y] ... Peri-Wound Tissue[z].
		// Names come from initialize, each pair after the first is preceded by a space, and the
		// bracketed text is whatever that list's getValue returns.
		sb.append(this.bodyPart.getName() + "[" + this.bodyPart.getValue() + "]");
		sb.append(" " + this.dorsoventralLocation.getName() + "[" + this.dorsoventralLocation.getValue() + "]");
		sb.append(" " + this.mediolateralLocation.getName() + "[" + this.mediolateralLocation.getValue() + "]");
		sb.append(" " + this.stage.getName() + "[" + this.stage.getValue() + "]");
		sb.append(" " + this.appearance.getName() + "[" + this.appearance.getValue() + "]");
		sb.append(" " + this.drainage.getName() + "[" + this.drainage.getValue() + "]");
		sb.append(" " + this.odor.getName() + "[" + this.odor.getValue() + "]");
		sb.append(" " + this.periWoundTissue.getName() + "[" + this.periWoundTissue.getValue() + "]");

		return sb.toString();
	}


	/**
	 * Selects one choice in every list, then prints the serialized form three times: as selected,
	 * after reset, and after deserializing the first string, so the first and third outputs can be
	 * compared.
	 */
	public static void main(String [] args) throws OvidDomainException {
		SkinDescription skinDescription = new SkinDescription();

		skinDescription.getBodyPart().select(1);
		skinDescription.getDorsoventralLocation().select(2);
		skinDescription.getMediolateralLocation().select(1);
		skinDescription.getStage().select(1);
		skinDescription.getAppearance().select(2);
		skinDescription.getDrainage().select(2);
		skinDescription.getOdor().select(1);
		skinDescription.getPeriWoundTissue().select(3);

		String serializedValue = skinDescription.serialize();
		System.out.println(serializedValue);

		skinDescription.reset();
		System.out.println(skinDescription.serialize());

		skinDescription.deserialize(serializedValue);
		System.out.println(skinDescription.serialize());

		System.out.println(skinDescription.getValue());

		// Shows how this value nests inside a container's serialized output.
		SerializableValueContainer svc = new SerializableValueContainer();
		svc.add(skinDescription);
		System.out.println("===> " + svc.serialize());
	}

}
