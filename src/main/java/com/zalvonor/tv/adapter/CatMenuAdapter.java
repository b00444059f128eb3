/*
 * Supplies category rows to an Android list widget. Each row is a fresh item_menu view whose text
 * is the category_name of the CategoryItem at that position in cat_list. The list is held by
 * reference, so a caller that changes cat_list sees the change on the widget's next redraw.
 */
package com.zalvonor.tv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvonor.tv.R;
import com.zalvonor.tv.model.CategoryItem;

import java.util.ArrayList;

public class CatMenuAdapter extends BaseAdapter
{
    private Context context;
    private String[] reportList;
    /**
     * Public and shared with the caller rather than copied, and getCount reads its size on every
     * layout pass.
     */
    public ArrayList<CategoryItem> cat_list;

    public CatMenuAdapter(Context context, ArrayList<CategoryItem> cat_list)
    {
        this.context = context;
        this.cat_list = cat_list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored; with a null parent, the
        // layout params declared on the row's root are not applied.
        View view = inflater.inflate(R.layout.item_menu, null);
        TextView txtView = view.findViewById(R.id.ID_TXTVIEW_CHANNEL);

        if (cat_list != null)
            txtView.setText(cat_list.get(position).category_name);

        return view;
    }

    @Override
    public int getCount() {

        return cat_list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
