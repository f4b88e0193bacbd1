package com.fenlera.opdsbrowser;

import java.io.File;

/**
 * A folder shown by FileExplorerActivity. Its row shows the folder's name.
 */
public class FileItem {
	private final File mFile;
	
	public FileItem(File file) {
		mFile = file;
	}
	
	public String getAbsolutePath() {
		return mFile.getAbsolutePath();
	}
	
	@Override
	public String toString() {
		return mFile.getName();
	}
}
