/*
 * Base dialog callback whose completion, error and cancel hooks do nothing until a subclass
 * overrides them.
 */
package com.obvitia.android.opensource.oauth2login.common;

import android.os.Bundle;

public abstract class GenericDialogListener {
	public void onComplete(Bundle values) {}
	public void onError(String error) {}
	public void onCancel() {}
}
