/*
 * Shows the sliding menu list: a fixed order of Items, each kept only when a static
 * isVisibleForUser on its class, found by reflection, returns true. Tapping a row builds that
 * item's fragment with its no-argument constructor and hands it to the host's replaceAllContent.
 * The header opens LandingActivity and finishes the host, unless the current content is a
 * BackButtonHandler refusing back, which then receives that action to run itself.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.menu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

import ru.telrenor.exhibition.event.model.Items;
import ru.telrenor.exhibition.event.ui.slidingmenu.BackButtonHandler;
import ru.telrenor.mea.medlab2018.R;
import ru.telrenor.mea.medlab2018.ui.LandingActivity;

public class SlidingmenuMenuFragment extends Fragment {

	/**
	 * Display order of the menu; rows show only the visible subset, in this order.
	 */
	private final Items[] items_order = new Items[] {
            Items.item_news,
            Items.item_program,
            Items.item_experts,
            Items.item_participants,
            Items.item_votings,
            Items.item_rating,
            Items.item_maps,
            Items.item_profile,
            Items.item_chats,
            Items.item_partners,
            Items.item_help,
            Items.item_notifications,
            Items.item_exit
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.slidingmenu_menu_fragment, null);

		initListView(v);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	private void initListView(View v) {

		ListView listViewMenu = (ListView) v.findViewById(R.id.listViewMenu);

		SampleAdapter menuItemsAdapter = new SampleAdapter(getActivity());
        ArrayList<Items> menuItems = getMenuItems();
		menuItemsAdapter.addAll(menuItems);
		listViewMenu.setAdapter(menuItemsAdapter);
		listViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				onItemClickListenerHelper(pos);
			}
		});

		View headerView = v.findViewById(R.id.main_menu_label);
		headerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(getActivity(), LandingActivity.class));
                        getActivity().finish();
                    }
                };
                // Assumes the host activity is a SlidingMenuActivity.
                Fragment f = ((SlidingMenuActivity) getActivity()).getCurrentFragment();
                if(f instanceof BackButtonHandler) {
                    BackButtonHandler fHandler = (BackButtonHandler)f;
                    if(fHandler.allowBackPressed() == false) {
                        fHandler.onBackPressed(action);
                        return;
                    }
                }
                action.run();
			}
		});
	}

	/**
	 * Needs the fragment's view to exist; SlidingMenuActivity checks getView before calling.
	 */
	public void notifyDataSetChanged() {
        ListView listViewMenu = (ListView) getView().findViewById(R.id.listViewMenu);
        SampleAdapter adapter = (SampleAdapter)listViewMenu.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * An item is skipped when its class lacks a public static isVisibleForUser, when the call
     * throws, or when it returns null. A null result fails on unboxing and is caught by the same
     * handler.
     */
    private ArrayList<Items> getMenuItems() {
        ArrayList<Items> menuItems = new ArrayList<>();

        for(Items item : items_order) {
            try {
                Class<?> clazz = item.getValue();
                Method method = clazz.getMethod("isVisibleForUser");
                Boolean isVisibleForUser = (Boolean)method.invoke(null);
                if(isVisibleForUser)
                    menuItems.add(item);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return menuItems;
    }

	/**
	 * The visible list is rebuilt on each click, so the position matches the shown row only while
	 * visibility is unchanged since the list was filled. If construction fails, newContent stays
	 * null and the click does nothing.
	 */
	private void onItemClickListenerHelper(int position) {

		Fragment newContent = null;

        try {
            Class<?> clazz = getMenuItems().get(position).getValue();
            Constructor<?> ctor = clazz.getConstructor();
            newContent = (Fragment) ctor.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        SlidingMenuActivity slidingMenuActivity = SlidingMenuActivity
                .getSlidingMenuActivity(getActivity());

        if (slidingMenuActivity != null) {
            if (newContent != null)
                slidingMenuActivity.replaceAllContent(newContent);
        }
	}
}
