/*
 * Opens the URL from the SHORT_CUT_URL extra with AndroidUtils.openByBrowser, then finishes
 * immediately.
 */
package com.inter.firesdklib.ui;

import android.app.Activity;
import android.os.Bundle;

import com.inter.firesdklib.utils.AndroidUtils;

public class WebShortCutActivity extends Activity{

	public static final String SHORT_CUT_URL = "SHORT_CUT_URL";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidUtils.openByBrowser(this, this.getIntent().getStringExtra(SHORT_CUT_URL));
		finish();
	}
	
}
