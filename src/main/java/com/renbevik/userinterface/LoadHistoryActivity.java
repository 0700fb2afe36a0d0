/*
 * Points the shared saved-file list at the History folder; everything else is inherited.
 */
package com.renbevik.userinterface;

import app.history.SavedFileListActivity;

/**
 * The list of saved history files, as LoadProfileActivity is the list of profiles.
 */
public class LoadHistoryActivity extends SavedFileListActivity {

	@Override
	public void initViews()
	{
		folder = "History";
	}
}
