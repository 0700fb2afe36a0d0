package com.renbevik.userinterface;

import app.history.LoadHistoryActivity2;

/**
 * The list of saved history files, as LoadProfileActivity is the list of profiles.
 */
public class LoadHistoryActivity extends LoadHistoryActivity2 {

	@Override
	public void initViews()
	{
		folder = "History";
	}
}
