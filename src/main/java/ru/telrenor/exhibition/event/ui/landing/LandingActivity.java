package ru.telrenor.exhibition.event.ui.landing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ru.telrenor.exhibition.event.application.EventApplication;
import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.ui.base.BaseActivity;
import ru.telrenor.exhibition.event.ui.base.BaseArgumens;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SampleAdapter;
import ru.telrenor.mea.medlab2018.R;
import ru.telrenor.mea.medlab2018.ui.SlidingMenuActivity;

/**
 * Home screen of the event: one entry per section the user may see, each opening the sliding menu
 * screen on that section.
 */
public class LandingActivity extends BaseActivity {

	private SampleAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_landing);

		((TextView) findViewById(R.id.textViewEventTitle)).setText(EventApplication.getInstance().getEventInfo().title);

		mAdapter = new SampleAdapter(this);
		ListView listView = (ListView) findViewById(R.id.listViewLanding);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(LandingActivity.this, SlidingMenuActivity.class);
				// The section travels as the Items ordinal, so SlidingMenuActivity must read it
				// against the same enum order.
				intent.putExtra(BaseArgumens.START_FRAGMENT, mAdapter.getItem(position).ordinal());
				startActivity(intent);
				// Landing leaves the back stack; the menu header opens it again.
				finish();
			}
		});
		fillItems();
	}

	/**
	 * Item_main leads back here and item_start is only a fallback, so neither is offered.
	 */
	private void fillItems() {
		mAdapter.clear();
		for (Items item : Items.values()) {
			try {
				// Each section's class from getValue() needs a static, no-argument
				// isVisibleForUser returning Boolean. The flag is stored on the shared enum
				// constant, which other screens read.
				item.visible = item != Items.item_main && item != Items.item_start
						&& (Boolean) item.getValue().getMethod("isVisibleForUser").invoke(null);
			} catch (Exception e) {
				// A missing method or one that throws hides the section.
				item.visible = false;
			}
			if (item.visible) {
				mAdapter.add(item);
			}
		}
	}

	/**
	 * Called from the push threads; the entries and their counters are re-read on the UI thread.
	 */
	public void refreshMenuItems() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fillItems();
			}
		});
	}
}
