/*
 * Reformats a phone-number field after each edit into the "+# (###) ###-##-##" mask.
 * afterTextChanged passes the Editable to formatPhoneNumber, which keeps only the digits, lays
 * them into the mask and writes the result back. The same text is then set on the EditText and the
 * caret is placed after the last digit. The mFormatting flag keeps these writes from being
 * formatted again.
 */
package ru.telrenor.exhibition.event.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import java.lang.ref.WeakReference;

public class RusPhoneInputFormatter implements TextWatcher {

	private boolean clearFlag;
	private WeakReference<EditText> mWeakEditText;
	
	/**
	 * Each '#' takes one digit, eleven in all; digits past the eleventh are dropped and unfilled
	 * slots show '_'.
	 */
	String basePattern = "# (###) ###-##-##";

	public RusPhoneInputFormatter(WeakReference<EditText> weakEditText) {
		mWeakEditText = weakEditText;
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		if (after == 0 && s.toString().replaceAll("[^0-9]", "").equals("7") ) {
			clearFlag = true;
		}
		mLastStartLocation = start;
		mLastBeforeText = s.toString();
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	private boolean mFormatting;
	private int mLastStartLocation;
	private String mLastBeforeText;

	public void afterTextChanged(Editable s) {

		try {

			// Make sure to ignore calls to afterTextChanged caused by the work
			// done below
			if (!mFormatting) {
				mFormatting = true;
				String currentValue = s.toString();
				String formattedValue = formatPhoneNumber(s);
				
				Log.d("SBE/PhoneFormat", "C:" + currentValue + ":" + formattedValue);
				
				
				
				mWeakEditText.get().setText(formattedValue);
				
				// Scans backwards for the last digit so the caret sits after it, not after the
				// underscores: in "+7 (912) ___-__-__" that digit is at index 6, so curPos is 7.
				// With no digit, curPos stays -1 and the caret goes to 0.
				int curPos = -1;
				for(int i = formattedValue.length() - 1; i >= 0; i --) {
					char c = formattedValue.charAt(i);					
					if (c >= '0' && c <= '9') {
						curPos = i + 1;
						break;
					}					
				}
				
				mWeakEditText.get().setSelection(curPos < 0 ? 0 : curPos);

				


				mFormatting = false;
			}
		} catch (Exception ex) {
			Log.e("SBE/PhoneFormat", ex.getMessage(), ex);
		}

	}

	private String formatPhoneNumber(Editable text) {
		String raw = text.toString();
		String digitsOnly = raw.replaceAll("[^0-9]", "");

		StringBuilder formattedString = new StringBuilder();
		// With no digits the result is empty, so deleting every digit clears the field instead of
		// leaving a bare mask; the digits "7912" give "+7 (912) ___-__-__".
		if (!digitsOnly.equals("")) {
			
			formattedString.append("+");
			
			int rawIndex = 0;
			for(int i = 0; i < basePattern.length(); i ++){
				
				char c = basePattern.charAt(i);
				
				if (c != '#') {
					formattedString.append(c);
				} else {
					if (rawIndex < digitsOnly.length()) {
						formattedString.append(digitsOnly.charAt(rawIndex));
					} else {
						formattedString.append("_");
					}
					
					rawIndex ++;
				}
				
			}

		}
		
		text.clear();
		text.append(formattedString.toString());

		return formattedString.toString();
	}

}
