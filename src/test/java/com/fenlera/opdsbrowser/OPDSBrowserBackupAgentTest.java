/*
 * Checks the app's backup wiring. The first test swaps BackupManager's static service for a proxy
 * that records the package names given to dataChanged, saves a service through
 * ServicePropertiesActivity, and expects exactly one call for the app's package. The second test
 * builds the agent named in the manifest and inspects its helpers through reflection.
 */
package com.fenlera.opdsbrowser;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.widget.Button;
import android.widget.EditText;

import com.fenlera.opdsbrowser.ui.ServicePropertiesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OPDSBrowserBackupAgentTest {

	/**
	 * getDeclaredField finds only fields declared on exactly the given class, so the caller must
	 * pass the declaring class, not a subclass.
	 */
	private static Object field(Class<?> type, Object owner, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void addingAServiceCallsForABackup() throws Exception {
		List<String> changed = new CopyOnWriteArrayList<>();
		Class<?> service = Class.forName("android.app.backup.IBackupManager");
		// Records the package name of each dataChanged call and answers every call with null.
		Object backupService = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, (proxy, method, args) -> {
			if (method.getName().equals("dataChanged"))
				changed.add((String)args[0]);
			return null;
		});
		Field serviceField = BackupManager.class.getDeclaredField("sService");
		serviceField.setAccessible(true);
		// The field is static, so every BackupManager in the process reaches the proxy until the
		// finally block clears it again, keeping it out of later tests.
		serviceField.set(null, backupService);
		try {
			ServicePropertiesActivity add = Robolectric.buildActivity(ServicePropertiesActivity.class).setup().get();
			((EditText)add.findViewById(R.id.ServiceName)).setText("Local");
			((EditText)add.findViewById(R.id.ServiceUrl)).setText("http://localhost/opds");
			// Clicks the first Button in the form, searching depth first, and then waits for the
			// activity to finish.
			AppTestSupport.find(add.findViewById(android.R.id.content), Button.class).performClick();
			AppTestSupport.waitFor(add::isFinishing);
			assertEquals(List.of("com.fenlera.opdsbrowser"), changed);
		} finally {
			serviceField.set(null, null);
		}
	}

	@Test
	public void theManifestsAgentBacksUpTheDatabaseAndPreferences() throws Exception {
		OPDSBrowserApp app = OPDSBrowserApp.getInstance();
		Class<? extends BackupAgentHelper> agentClass = Class.forName(app.getApplicationInfo().backupAgentName).asSubclass(BackupAgentHelper.class);
		BackupAgentHelper agent = Robolectric.setupBackupAgent(agentClass);

		// The dispatcher's private map is keyed by the names the agent registered; a size of two
		// leaves room only for the database file and the preferences.
		Map<?, ?> helpers = (Map<?, ?>)field(agent.getDispatcher().getClass(), agent.getDispatcher(), "mHelpers");
		assertEquals(2, helpers.size());
		String[] files = (String[])field(FileBackupHelper.class, helpers.get("opds.db"), "mFiles");
		app.getServicesDatabase().vacuum();
		// The stored name is resolved against the files directory, and canonical files resolve any
		// relative steps, so both sides compare as a single path.
		assertEquals(app.getDatabasePath("opds.db").getCanonicalFile(), new File(app.getFilesDir(), files[0]).getCanonicalFile());
		assertTrue(app.getDatabasePath("opds.db").exists());
		assertTrue(helpers.get("preferences") instanceof SharedPreferencesBackupHelper);
	}
}
