package ru.telrenor.exhibition.event.ui.alerts;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.telrenor.mea.medlab2018.R;

/**
 * Report reminder shown by the alarm: the report's time, place and title, closed by OK.
 */
public class MessageBox extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_info);

		// The alarm's intent supplies time, place and title; a missing one shows as the text null.
		Bundle extras = getIntent().getExtras();
		// Same text as ReportInfo.titleForReminder.
		((TextView) findViewById(R.id.textViewMessage)).setText(String.format("%s - %s\n%s",
				extras.getString("time"), extras.getString("place"), extras.getString("title")));

		findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// OK only closes this screen; nothing else is opened.
				finish();
			}
		});
	}
}
