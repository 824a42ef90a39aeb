/*
 * Activity base class whose onResume only defers to the framework.
 */
package org.telsalio.service;

import android.app.Activity;

public class MyBaseActivity extends Activity {
	
	private static final String ACTION = "org.telsalio.weilan.EXIT";
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
