/*
 * Fills a selection list with M3U8 quality variants. Each row shows a variant's quality name and
 * its size in parentheses. A null list gives zero rows and a null item.
 */
package com.drarenex.statussaver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarenex.statussaver.R;
import com.drarenex.statussaver.downloader.m3u8.M3u8Link;

import java.util.ArrayList;

public class M3u8QuailityAdapter extends BaseAdapter {

    private final ArrayList<M3u8Link> mM3u8LinkArray;
    private LayoutInflater mLayoutInflater;
    private final int mSelectedQuality;

    public M3u8QuailityAdapter(Context context, ArrayList<M3u8Link> m3u8LinkArray, int selectedQuality) {
        mM3u8LinkArray = m3u8LinkArray;
        mSelectedQuality = selectedQuality;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list asks for no rows.
        return mM3u8LinkArray != null ? mM3u8LinkArray.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing when the list is null or the position is past its end.
        return (mM3u8LinkArray != null && position < mM3u8LinkArray.size()) ? mM3u8LinkArray.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as it is; only a missing one is inflated.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.m3u8_quality_selector_layout, parent, false);
        }

        TextView qualityName = convertView.findViewById(R.id.quality_name);
        TextView qualitySize = convertView.findViewById(R.id.quality_size);

        if(mM3u8LinkArray != null) {
            M3u8Link m3u8Link = mM3u8LinkArray.get(position);
            qualityName.setText(m3u8Link.getQualityName());
            // Whatever getSizeStr returns is wrapped in parentheses.
            qualitySize.setText("("+m3u8Link.getSizeStr()+")");
        }
        return convertView;
    }
}
