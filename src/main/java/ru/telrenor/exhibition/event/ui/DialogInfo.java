/*
 * Shows a simple message dialog built from the dialog_info layout on a transparent window
 * background; the OK button dismisses it, and setMessage fills in the text after construction.
 */
package ru.telrenor.exhibition.event.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import ru.telrenor.mea.medlab2018.R;

public class DialogInfo extends Dialog {

	public DialogInfo(Context context) {
		super(context);

		setContentView(R.layout.dialog_info);

		findViewById(R.id.buttonOk).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dismiss();
					}
				});
		
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
        

	}

	/**
	 * Works only after the constructor's setContentView, because it looks the text view up in that
	 * inflated layout.
	 */
	public void setMessage(final String message) {
		TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		textViewMessage.setText(message);
	}
}
