/*
 * A focusable popup that inflates the workgroup filter layout, closes when the user touches
 * outside it, and spans the full display width. The caller supplies the rows later through
 * setAdapter.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.participants;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import ru.telrenor.mea.medlab2018.R;

public class WorkgroupFilterPopup extends PopupWindow {

	public WorkgroupFilterPopup(final Context context) {
		// 300 by 300 is only the starting size; the width is replaced below by the display width,
		// while the height stays 300.
		super(300,300);

		View view=View.inflate(context,R.layout.popup_workgroup_filter,null);
		setContentView(view);
		setOutsideTouchable(true);
		setFocusable(true);
		// an empty background lets touches outside dismiss the popup
		setBackgroundDrawable(new BitmapDrawable(context.getResources()));
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		setWidth(display.getWidth());
	}
	
	public void setAdapter(ListAdapter adapter) {
		// The layout must contain a ListView with the id android.R.id.list, or the cast or the
		// setAdapter call fails.
		ListView list=(ListView)getContentView().findViewById(android.R.id.list);
		list.setAdapter(adapter);
	}
}
