/*
 * Shows a list of strings as checkboxes and keeps the checked strings in the public selectedItems
 * set, which callers read and may preset. getView draws each row's checked state from that set,
 * and onCheckedChanged edits the set and redraws the list. The row at position 0 replaces every
 * other choice with one fixed entry. Checking any other row drops that entry again. When
 * needClearAll is set, checking position 1 empties the set instead of being selected.
 */
package ru.telrenor.exhibition.event.ui.slidingmenu.content.expert;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.telrenor.mea.medlab2018.R;

class SelectorListAdapter extends ArrayAdapter<String> implements CompoundButton.OnCheckedChangeListener {

    public boolean needClearAll = false;
    public Set<String> selectedItems = new HashSet<String>();

    public SelectorListAdapter(Context context, List<String> allItems) {
        super(context, R.layout.list_item_workgroup_filter, allItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows are reused as they are, so the root of list_item_workgroup_filter must be
        // a CheckBox for this cast to work.
        CheckBox checkBox = (CheckBox) (convertView != null ? convertView : View.inflate(getContext(), R.layout.list_item_workgroup_filter, null));

        // The tag carries the row index so the one shared listener can tell which item changed.
        checkBox.setTag(position);
        // The listener is detached before setChecked so that redrawing a recycled row does not
        // fire onCheckedChanged and edit selectedItems.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(selectedItems.contains(getItem(position)));
        checkBox.setText(getItem(position));
        checkBox.setOnCheckedChangeListener(this);

        return checkBox;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Integer position = (Integer) buttonView.getTag();
        if (isChecked) {
            if (position == 1 && needClearAll) {
                selectedItems.clear();
                // This call re-enters onCheckedChanged with isChecked false, which only removes
                // item 1 from the set that was just emptied.
                buttonView.setChecked(false);
                notifyDataSetChanged();
            } else
                // Position 0 is the "All" entry: it replaces any other selection
                if (position == 0)
                {
                    selectedItems.clear();
                    selectedItems.add("\u0412\u0441\u0435");
                    notifyDataSetChanged();
                } else {
                    selectedItems.remove("\u0412\u0441\u0435");
                    selectedItems.add(getItem(position));
                    notifyDataSetChanged();
                }
        } else {
            // Unchecking does not call notifyDataSetChanged, since only this row's box has
            // changed.
            selectedItems.remove(getItem(position));
        }
    }
}
