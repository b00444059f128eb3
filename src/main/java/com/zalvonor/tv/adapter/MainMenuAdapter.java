/*
 * Feeds a list widget with plain text menu rows, one per string in reportList, each in a freshly
 * inflated item_menu view. The list is kept by reference, so the row count follows any later
 * change to it.
 */
package com.zalvonor.tv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvonor.tv.R;

import java.util.ArrayList;

public class MainMenuAdapter extends BaseAdapter
{
    private Context context;
    private ArrayList<String> reportList;

    public MainMenuAdapter(Context context, ArrayList<String> reportList)
    {
        this.context = context;
        this.reportList = reportList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A row is inflated on every call and convertView is ignored; a null parent means the
        // root's layout params are not applied.
        View view = inflater.inflate(R.layout.item_menu, null);
        TextView txtView = view.findViewById(R.id.ID_TXTVIEW_CHANNEL);
        txtView.setText(this.reportList.get(position));
        return view;
    }

    @Override
    public int getCount() {

        return reportList.size();
    }

    @Override
    public Object getItem(int position) {
        // Items are not exposed through the adapter, so callers read reportList by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
