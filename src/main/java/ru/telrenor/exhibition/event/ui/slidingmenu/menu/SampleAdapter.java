/*
 * Sliding-menu adapter where each item carries a class, and every row is filled from that class by
 * reflection. It calls the class's public static getItemCounter(Context) for a badge number. It
 * reads the private static int fields mItemName and mItemIconSmall for the title and the icon.
 * Each lookup sits in its own try block, so a class missing one member still gets the others, with
 * counter staying 0 and the icon left blank.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import me.leolin.shortcutbadger.ShortcutBadger;

import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.mea.medlab2018.R;

public class SampleAdapter extends ArrayAdapter<Items> {
	
	Context mContext;

	public SampleAdapter(Context context) {
		super(context, 0);
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if (convertView == null) 
		{
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.slidingmenu_list_item, null);
		}
		
		
		Items item = getItem(position);
		
		Class<?> clazz = item.getValue ();
		int counter = 0;
		
		// Dynamic load of item counter
		try
		{
			Log.d("SBE/getView/Sample", "Item:" + item);
			// getMethod finds only public methods, inherited ones included. Invoking with a null
			// target only works for a static method.
			Method counterMethod = clazz.getMethod("getItemCounter", android.content.Context.class);
			Log.d("SBE/getView/Sample", "Method:" + counterMethod);
			
			counter = (Integer)counterMethod.invoke(null, mContext);
			Log.d("SBE/getView/Sample", "Counter:" + counter);
		}
		catch (Exception ex)
		{
			
		}
		
		// Dynamic load of item name
		try
		{
		    	Field field;
		        // getDeclaredField looks only at fields declared on that class itself.
		        // setAccessible lets private fields, such as the ones in VotingsFragment, be read.
		        field = clazz.getDeclaredField("mItemName");
		        field.setAccessible(true);

		        int itemTitle = (Integer) field.get(null);

				// Set text
				TextView title = (TextView) convertView.findViewById(R.id.TextViewTitle);
				// A counter of 0 gives an empty string and hides the counter view; a counter of 3
				// shows "3".
				String counterStr = (counter==0) ?"":String.valueOf(counter);
				title.setText(getContext().getString(itemTitle));
				
				TextView counterTV = (TextView) convertView.findViewById(R.id.TextViewCounter);
				if (counter == 0)
				{
					counterTV.setVisibility(View.GONE);
				}
				else
				{
					counterTV.setVisibility(View.VISIBLE);
					counterTV.setText(counterStr);
				}
				
			// Show badge of application
			if (item.equals (Items.item_notifications))
			{
				// Only the notifications item updates the launcher badge, and it does so with 0
				// too, which resets the badge.
				ShortcutBadger.setBadge(getContext().getApplicationContext(), counter);
			}
		}
		catch (Exception ex)
		{
			
		}
	   
	    // Dynamic load of item icon
		ImageView imageView_icon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
	    // Cleared first so a recycled row does not keep its previous icon when the field lookup
	    // fails.
	    imageView_icon.setImageDrawable(null);
	    
	    try
		{
			Field field;
	        field = clazz.getDeclaredField("mItemIconSmall");
	        field.setAccessible(true);

	        int itemIcon = (Integer) field.get(null);
	        imageView_icon.setImageDrawable(getDrawableGray(itemIcon));
		}
		catch (Exception ex)
		{
			
		}
	    return convertView;
	}
	
	Drawable getDrawableGray(int res_id)
	{
		// mutate() keeps the colour filter from changing other drawables loaded from the same
		// resource.
		Drawable dr = getContext().getResources().getDrawable(res_id).mutate();
		ColorMatrix cm  = new ColorMatrix();
		cm.setSaturation(0F);
		new ColorMatrixColorFilter(cm);
		// SRC_IN keeps the icon's alpha and replaces its colour with rgb(50, 133, 156), so every
		// menu icon is drawn as a single-colour shape.
		dr.setColorFilter(Color.rgb(50, 133, 156), PorterDuff.Mode.SRC_IN);
	    
	    return dr;
	}
}
