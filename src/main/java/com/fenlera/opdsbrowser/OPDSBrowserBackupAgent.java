/*
 * Registers two backup helpers, one for the opds.db database file and one for the General
 * shared-preferences file. The backup and restore callbacks pass straight to the helper-based base
 * class, which runs each registered helper.
 */
package com.fenlera.opdsbrowser;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class OPDSBrowserBackupAgent extends BackupAgentHelper {

	private static final String PREFS_GENERAL = "General";

	@Override
	public void onCreate() {
		// FileBackupHelper takes paths relative to the files folder.
		FileBackupHelper dbs = new FileBackupHelper(this, "../databases/opds.db");
		// Restore matches entries by this key, so changing it would leave data in earlier backups
		// unmatched.
		addHelper("opds.db", dbs);

		SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, PREFS_GENERAL);
		addHelper("preferences", prefs);
	}	

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
		ParcelFileDescriptor newState) throws IOException {
		super.onBackup(oldState, data, newState);
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
		ParcelFileDescriptor newState) throws IOException {
		super.onRestore(data, appVersionCode, newState);
	}	
}
