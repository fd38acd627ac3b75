/*
 * Click listener that starts the given ProgramTabFragment's QR scan through performQrScan on every
 * click.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.program;

import android.view.View;

class QrScanClickListener implements View.OnClickListener {
	final ProgramTabFragment tabFragment;

	QrScanClickListener(ProgramTabFragment tabFragment) {
		this.tabFragment = tabFragment;
	}

	@Override
	public void onClick(View v) {
		tabFragment.performQrScan();
	}
}
