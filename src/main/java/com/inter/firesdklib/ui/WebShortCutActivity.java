package com.inter.firesdklib.ui;

import android.app.Activity;
import android.os.Bundle;

public class WebShortCutActivity extends Activity{

	public static final String SHORT_CUT_URL = "SHORT_CUT_URL";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getIntent();
		finish();
	}
	
}
