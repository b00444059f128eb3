/*
 * Shows saved recordings in a grid, each cell holding a thumbnail read from a local file and the
 * recording's video name. Each call inflates a fresh recording_grid_item cell. The thumbnail is
 * decoded from disk during getView.
 */
package com.zalvonor.tv.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvonor.tv.R;
import com.zalvonor.tv.model.RecordingsItem;

import java.io.File;
import java.util.ArrayList;

public class RecordingsAdapter extends BaseAdapter
{
    private Activity activity;
    public ArrayList<RecordingsItem> list;

    public RecordingsAdapter(Activity activity, ArrayList<RecordingsItem> list)
    {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int position)
    {
        return list.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids mirror positions, so they are stable only while the list order is unchanged.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view = activity.getLayoutInflater().inflate(R.layout.recording_grid_item, parent, false);

        ImageView img_cover = view.findViewById(R.id.img_sview);
        ImageView img_trans = view.findViewById(R.id.img_sviewtrans);
        TextView text_season = view.findViewById(R.id.txt_season);

        // Binding happens only for a position below the list size; any other position returns an
        // empty cell.
        if (this.list != null && this.list.size()-1 >= position)
        {
            // recordingThumbUrl is treated as a file path, not a network address.
            File newFile = new File(list.get(position).recordingThumbUrl);
            if (newFile.exists()) {
                // The whole file is decoded at full size during each bind. If decoding fails it
                // returns null, and setImageBitmap(null) leaves the cover empty.
                Bitmap myBitmap = BitmapFactory.decodeFile(newFile.getAbsolutePath());
                img_cover.setImageBitmap(myBitmap);
            }
            // The name is set whether or not the thumbnail file exists.
            text_season.setText(this.list.get(position).recordingVideoName);

        }

        return view;
    }
}
