// Stand-in for the app store licence check (a client asking the store's licence server
// whether this install was bought). The server cannot be reached from here; this stand-in
// refuses every request, and a refusal ends the activity that asked.
package com.android.licensing;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

public class LicenseCheck {
	// Starts the check. The answer, always a refusal, comes back later on the activity's main
	// thread.
	public void a(final Activity activity) {
		final String pkg = activity.getPackageName();
		new Handler(activity.getMainLooper()).post(new Runnable() {
			public void run() {
				Log.i("licensing", "Licence refused for " + pkg);
				activity.finish();
			}
		});
	}
}
