/*
 * Runs the installer's main method against a cleared database, first with a wrong verify code and
 * then with valid codes. After the failed run nothing may be written. After the valid run there
 * must be one medical event for each VistA vital type, and institutions 1 and 2 must each get the
 * same tabs and the same Main and Master layouts. TestNG priorities make the failing run go first,
 * so it sees the empty database left by the class setup.
 */
package com.lanrodex.flowsheet.configuration.install;

import com.lanrodex.flowsheet.configuration.model.DisplayableFlowsheet;
import com.lanrodex.flowsheet.configuration.model.FlowsheetConfigurationException;
import com.lanrodex.flowsheet.configuration.model.FlowsheetConfigurationRepository;
import com.lanrodex.flowsheet.configuration.model.FlowsheetLayout;
import com.lanrodex.flowsheet.domain.database.DatabaseFixture;
import com.lanrodex.flowsheet.domain.database.MedicalEvent;
import com.lanrodex.flowsheet.domain.database.MedicalEventReadingRepository;
import com.lanrodex.flowsheet.domain.ov.VitalsRepository;
import com.lanrodex.ovid.database.connection.OvidDatabaseConnectionFactory;
import com.lanrodex.ovid.domain.ov.OvidSecureRepository;
import com.lanrodex.vistalink.VistaLinkPooledConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.Configuration;

import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * The installer program on a clean database and the default VistA stand-in data, where both
 * institutions (1 and 2) own wards.
 */
public class FlowsheetLayoutLoaderTest {

	@BeforeClass
	public void cleanDatabase() throws Exception {
		// The JAAS configuration file is set as a system property and the Configuration is
		// reloaded, so sign-ins here use that file even if a configuration was already loaded.
		System.setProperty("java.security.auth.login.config", "stubs/jaas.config");
		Configuration.getConfiguration().refresh();
		DatabaseFixture.uninstall();
	}

	/**
	 * sql is the text after FROM, so a table name may be followed by a WHERE clause.
	 */
	static int count(String sql) throws Exception {
		Connection connection = OvidDatabaseConnectionFactory.getInstance().getConnection();
		try {
			ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM " + sql);
			rs.next();
			return rs.getInt(1);
		} finally {
			connection.close();
		}
	}

	/**
	 * Names of the tree, events as name=id, dynamic sections marked with *.
	 */
	static String describe(Collection<FlowsheetLayout> layouts) {
		List<String> parts = new ArrayList<String>();
		for (FlowsheetLayout layout : layouts) {
			// Children are described recursively, so a subtree shows as name[...] right after its
			// parent's name.
			parts.add(layout.getName() + (layout.isMedicalEvent() ? "=" + layout.getId() : "") + (layout.isDynamic() ? "*" : "")
				+ (layout.hasChildren() ? describe(layout.getChildren()) : ""));
		}
		return parts.toString();
	}

	@Test(priority = 0)
	public void wrongVerifyCodeWritesNothing() throws Exception {
		try {
			// A refused sign-in must come out of main as FlowsheetConfigurationException.
			FlowsheetLayoutLoader.main(new String[] {"ACCESS_CODE", "WRONG"});
			Assert.fail("signed in with a wrong verify code");
		} catch (FlowsheetConfigurationException expected) {
		}
		Assert.assertEquals(count("MedicalEvent"), 0);
		Assert.assertEquals(count("FlowsheetItem WHERE OwnerType = 'FACILITY'"), 0);
	}

	@Test(priority = 1)
	public void installsVitalsAndTheConfigurationOfEachWardInstitution() throws Exception {
		FlowsheetLayoutLoader.main(new String[] {"ACCESS_CODE", "VERIFY_CODE"});

		// The vital types are read separately through a direct sign-in, so they can be compared
		// with what main stored.
		VistaLinkPooledConnection connection = OvidSecureRepository.getDirectConnection("ACCESS_CODE", "VERIFY_CODE");
		Map<Integer, String> types = VitalsRepository.getTypes(connection);
		connection.close();
		MedicalEventReadingRepository events = new MedicalEventReadingRepository();
		Assert.assertEquals(count("MedicalEvent WHERE DataSource = 'VITALS'"), types.size());
		for (Integer ien : types.keySet()) {
			// Each vital type's IEN must find an event; the type's name serves as the failure
			// message.
			Assert.assertNotNull(events.findMedicalEvent(ien), types.get(ien));
		}
		MedicalEvent temperature = events.findMedicalEvent("Temperature");
		Assert.assertEquals(temperature.getId() + " " + temperature.getDisplayName() + " " + temperature.getDataType() + " "
			+ temperature.getUnitsDescription() + " " + temperature.getOptionalInfo(), "2 Temp Double F precision:1");
		Assert.assertEquals(events.findMedicalEvent("Pain Score").getValueQualifier(), "VITAL PAIN SCORE");

		for (String facility : new String[] {"1", "2"}) {
			FlowsheetConfigurationRepository repo = new FlowsheetConfigurationRepository();
			List<String> tabs = new ArrayList<String>();
			for (DisplayableFlowsheet sheet : repo.getFlowsheets(facility, "FACILITY")) {
				// A "+" marks an active sheet; only Main is expected to be active.
				tabs.add(sheet.getName() + (sheet.isActive() ? "+" : ""));
			}
			Assert.assertEquals(tabs.toString(), "[Main+, Master, ED, Musculoskeletal, GU, GI, Pulmonary, Cardiovascular, Neurology, Endocrine]");
			// Temperature=2 here matches the id 2 checked for Temperature above.
			String vitals = "Vitals[Temperature=2, Pulse=5, Respirations=3, Blood Pressure=1, Pulse Oximetry=21, Pain Score=22, "
				+ "Central Venous Pressure=19, Measurements[Height=8, Weight=9, Circumference/girth=20]]";
			Assert.assertEquals(describe(repo.getLayout("Main", facility, "FACILITY")),
				"[" + vitals + ", Medications*, PRN*, Lab Result*]");
			// Master adds a GI section holding Weight, plus three more dynamic sections, to Main's
			// tree.
			Assert.assertEquals(describe(repo.getLayout("Master", facility, "FACILITY")),
				"[" + vitals + ", GI[Weight=9], Medications*, PRN*, Lab Result*, Hematology*, Cardiac Labs*, OB/GYN*]");
		}
	}
}
