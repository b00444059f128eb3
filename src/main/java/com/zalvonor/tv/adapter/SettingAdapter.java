package com.zalvonor.tv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvonor.tv.R;
import com.zalvonor.tv.model.SettingItem;

import java.util.ArrayList;

/**
 * Adapter for the settings menu; each row shows a label, and rows 1 (hardware acceleration) and 2
 * (parental lock) also show a switch that is on while the item's visible flag is set.
 */
public class SettingAdapter extends ArrayAdapter<SettingItem>
{
    private final int layout;

    public SettingAdapter(Context context, int layout, ArrayList<SettingItem> list)
    {
        super(context, layout, list);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        SettingItem item = getItem(position);

        ((TextView) view.findViewById(R.id.txt_label)).setText(item.label);
        ImageView imgSwitch = view.findViewById(R.id.img_switch);
        if (position == 1 || position == 2) {
            imgSwitch.setImageResource(item.visible ? R.drawable.switch_on : R.drawable.switch_off);
        } else {
            imgSwitch.setVisibility(View.GONE);
        }
        return view;
    }
}
