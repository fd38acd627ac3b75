/*
 * Shows a RegistrationFragment in the content frame and replaces the menu button with a back
 * arrow. Both the arrow and the system back key go through one onBackPressed, which lets the
 * fragment stop the activity from closing.
 */
package ru.telrenor.exhibition.event.ui.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import ru.telrenor.exhibition.event.ui.base.BaseActivity;
import ru.telrenor.exhibition.event.ui.slidingmenu.BackButtonHandler;
import ru.telrenor.mea.medlab2018.R;

/**
 * Hosts the registration form under the app's top bar; leaving with unsaved changes asks first.
 */
public class RegistrationActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slidingmenu_menu_container);

		// A new fragment is built on every onCreate, but it is added only on the first one. After
		// a recreation the fragment manager restores its own copy, and this instance only supplies
		// the header title.
		RegistrationFragment fragment = new RegistrationFragment();
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		}
		((TextView) findViewById(R.id.textViewCurrentFragment)).setText(fragment.getHeaderTitle(this));
		findViewById(R.id.buttonContentTopMenu).setVisibility(View.GONE);
		View back = findViewById(R.id.buttonContentTopMenuBack);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// A fragment that refuses receives finish as a Runnable, so the fragment decides whether
		// the activity closes and when.
		if (f instanceof BackButtonHandler && !((BackButtonHandler) f).allowBackPressed()) {
			((BackButtonHandler) f).onBackPressed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
			return;
		}
		// finish is called directly instead of super.onBackPressed, so leaving always closes this
		// activity.
		finish();
	}
}
