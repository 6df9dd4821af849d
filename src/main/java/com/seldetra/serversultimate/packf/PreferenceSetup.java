package com.seldetra.serversultimate.packf;

import android.content.Context;

public class PreferenceSetup {

	public PreferenceSetup(Context context) {
		// Opens the "myPrefs" file in private mode; the result is not kept.
		context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);		
	}
}
