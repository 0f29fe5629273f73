/*
 * Supplies navigation drawer rows from a list of NavItem, each showing its title and icon, with
 * the selected item drawn in highlight colors. Selection is kept in two places: a position field
 * and a selected flag on each item. setSelectedPosition updates both and refreshes the list. When
 * the pref_hide_icon preference is true, the count is one less, so the last item is not shown.
 */
package com.pa.calllog.tracker.popup;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pa.calllog.tracker.CHMApp;
import com.pa.calllog.tracker.R;
import com.pa.calllog.tracker.model.NavItem;

import java.util.List;

public class NavDrawerAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<NavItem> items;
    /**
     * Stays 100 until setSelectedPosition is first called, and getSelectedPosition returns it as
     * is.
     */
    private int selectedPosition = 100;

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    public NavDrawerAdapter(List<NavItem> items, LayoutInflater inflater) {
        this.inflater = inflater;
        this.items = items;
    }

    @Override
    public int getCount() {
        // The preference is read on every getCount call, so changing it takes effect on the next
        // list refresh.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(inflater.getContext());
        boolean isHidden = preferences.getBoolean("pref_hide_icon", false);

        // Hiding works by trimming the count, which always drops the last item in the list.
        return isHidden ? items.size() - 1: items.size();
    }

    public NavItem getItemAt(int position) {
        return items.get(position);
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;

        // Clears every flag first so only one item is highlighted; a position outside the list
        // makes items.get throw IndexOutOfBoundsException.
        for (NavItem item : items) {
            item.selected = false;
        }

        items.get(position).selected = true;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(R.layout.nav_list_item, parent, false);
        }

        NavItem item = items.get(position);

        TextView nameView = (TextView) view.findViewById(R.id.txtNavItemName);
        nameView.setText(item.title);

        ImageButton iconView = (ImageButton) view.findViewById(R.id.imgNavIcon);
        iconView.setImageDrawable(item.icon);

        // Selected rows get blue title text on the selected-row background; others get the normal
        // drawer text color on white.
        if (item.selected) {
            nameView.setTextColor(CHMApp.getInstance().getResources().getColor(R.color.title_blue));
            view.setBackgroundResource(R.color.selected_raw_bg);
        } else {
            nameView.setTextColor(CHMApp.getInstance().getResources().getColor(R.color.navdrawer_text_color));
            view.setBackgroundResource(R.color.white);
        }

        return view;
    }
}
