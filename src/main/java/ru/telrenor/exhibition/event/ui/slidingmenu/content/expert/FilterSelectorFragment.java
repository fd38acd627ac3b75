/*
 * Shows a full-screen multi-choice list for the company or city filter, set up by the arguments
 * ExpertsListFragment passes in. "values" are the entries, "selected" the initial ticks, "key" the
 * temporary-state entry to write, "title" the header and "what" the end of the prompt. The jump
 * button writes the choice into SlidingMenuActivity's temporary state and steps back. The close
 * button steps back without writing.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.expert;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;

import ru.telrenor.exhibition.event.ui.base.BaseItemFragment;
import ru.telrenor.exhibition.event.ui.slidingmenu.menu.SlidingMenuActivity;
import ru.telrenor.exhibition.event.utils.ViewUtils;
import ru.telrenor.mea.medlab2018.R;

public class FilterSelectorFragment extends BaseItemFragment {
    SelectorListAdapter subAdapter ;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter_selector, null);

        // Two fixed entries come before the values, so the real choices start at position 2.
        ArrayList<String> items = new ArrayList<String>();
        items.add("Все");
        items.add("Очистить выделенные");
        // Both arrays must be in the arguments; a missing one throws when the loops below iterate
        // it.
        String[] values = getArguments().getStringArray("values");
        String[] selected = getArguments().getStringArray("selected");
        for (String s: values) { items.add(s); }

        subAdapter= new SelectorListAdapter(getActivity(), items);
        for(String s : selected) { subAdapter.selectedItems.add(s); }
        subAdapter.needClearAll = true;
        
        ListView lv = (ListView) view.findViewById(R.id.selector_wrapper);
        lv.setAdapter(subAdapter);

        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SlidingMenuActivity)getActivity()).makeContentStepBack();
            }
        });

        view.findViewById(R.id.jump_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applySelection();
                // Steps back only for a non-empty selection; applySelection writes nothing in that
                // case anyway.
                if (!subAdapter.selectedItems.isEmpty()) {
                    ((SlidingMenuActivity)getActivity()).makeContentStepBack();
                }
            }
        });
        
        return view;
    }

    /**
     * An empty selection only shows a prompt and writes nothing, and the jump button then keeps
     * the selector open.
     */
    void applySelection() {
        ArrayList<String> out = new ArrayList<String>();
        Set<String> items = subAdapter.selectedItems;
        if (items.isEmpty()) {
            // просим выбрать хотя бы один элемент
            Dialog d = ViewUtils.createToastDialog(getActivity(), "Выберите хотя бы " + getArguments().getString("what"), 
                    Toast.LENGTH_LONG);
            d.show();
        } else {
            out.addAll(items);
            // A selection holding "Все" is stored as an empty array, meaning no restriction on
            // this key.
            if (items.contains("Все")) {
                out.clear();
            }
            String[] arrayValues = out.toArray(new String[0]);  
            
            //пишем результат
            Bundle temp = ((SlidingMenuActivity)getActivity()).getTemporaryState();
            // The search text and all four filter entries are cleared before this key is written,
            // so the new choice replaces every other filter. For example, key "cities" with
            // {Москва} leaves cities = [Москва] and the other three null.
            temp.putString("search", "");
            temp.putStringArray("cities", null);
            temp.putStringArray("companies", null);
            temp.putStringArray("wg", null);
            temp.putStringArray("roles", null);
            temp.putStringArray(getArguments().getString("key"), arrayValues);
        }
    }
    
    @Override
    public String getHeaderTitle(Activity activity) {
        // The header text comes from the "title" argument.
        return getArguments().getString("title");
    }
}
