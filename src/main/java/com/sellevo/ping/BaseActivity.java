/*
 * Gives subclasses one progress dialog they can show while work runs and dismiss afterwards.
 */
package com.sellevo.ping;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Base of the app's screens: a plain busy indicator shown while a background task runs.
 */
public class BaseActivity extends Activity {

	private ProgressDialog loading;

	public void showLoading() {
		loading = ProgressDialog.show(this, null, "Loading...", true);
	}

	public void hideLoading() {
		// loading stays null until showLoading first runs, so hiding before any show does nothing.
		if (loading != null) {
			loading.dismiss();
		}
	}
}
