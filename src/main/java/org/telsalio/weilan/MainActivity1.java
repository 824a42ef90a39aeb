package org.telsalio.weilan;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

/**
 * Home after log-in, and what the alarm notification opens: three tabs, the latest alarms
 * (FragmentMain, shown first), the alarm history (FragmentHistory) and the settings (FragmentMe).
 */
public class MainActivity1 extends FragmentActivity implements View.OnClickListener {

	private Fragment[] fragments = { new FragmentMain(), new FragmentHistory(), new FragmentMe() };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main1);
		findViewById(R.id.tab_main).setOnClickListener(this);
		findViewById(R.id.tab_history).setOnClickListener(this);
		findViewById(R.id.tab_me).setOnClickListener(this);
		show_tab(0);
		// Like MainActivity: the next start of the app opens the home screen.
		SharedPreferences.Editor editor = getSharedPreferences("softmessage", MODE_PRIVATE).edit();
		editor.putBoolean("user_has_login", true);
		editor.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_main:
			show_tab(0);
			break;
		case R.id.tab_history:
			show_tab(1);
			break;
		case R.id.tab_me:
			show_tab(2);
			break;
		}
	}

	/** Each tab's fragment is added once, when first tapped, and kept: the tapped one shows, the others hide. */
	private void show_tab(int i) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (Fragment fragment : fragments)
			if (fragment.isAdded())
				transaction.hide(fragment);
		if (fragments[i].isAdded())
			transaction.show(fragments[i]);
		else
			transaction.add(R.id.main_content, fragments[i]);
		transaction.commit();
	}
}
