/*
 * Shows share-target apps in a RecyclerView inside a dialog, with the adapter position indexing
 * the intent, name and icon lists together. Each click listener is attached once per view holder,
 * reads the adapter's lists and dialog, and can close the picker only after updateMatDialog has
 * supplied the dialog.
 */
package com.drarenex.statussaver.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarenex.statussaver.R;

import java.util.ArrayList;

/**
 * Rows of the "Share with" dialog: icon and name of each app; a tap sends the prepared share
 * intent of that row and closes the dialog. Row i uses entry i of all three lists.
 */
public class ShareDownloadsBaseAdapter extends RecyclerView.Adapter<ShareDownloadsBaseAdapter.ViewHolder> {

    private final Activity mContext;
    private final ArrayList<Intent> mTargetShareIntents;
    private final ArrayList<String> mAppNames;
    private final ArrayList<Drawable> mAppIcons;
    private AlertDialog mAlertDialog;

    public ShareDownloadsBaseAdapter(Activity context, ArrayList<Intent> targetShareIntents,
                                     ArrayList<String> appNames, ArrayList<Drawable> appIcons) {
        mContext = context;
        mTargetShareIntents = targetShareIntents;
        mAppNames = appNames;
        mAppIcons = appIcons;
    }

    /**
     * The dialog that shows this list; it is dismissed once an app is picked.
     */
    public void updateMatDialog(AlertDialog alertDialog) {
        mAlertDialog = alertDialog;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.share_app_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mAppIcon.setImageDrawable(mAppIcons.get(position));
        holder.mAppName.setText(mAppNames.get(position));
    }

    @Override
    public int getItemCount() {
        // The row count comes from the intents list alone, so the name and icon lists need at
        // least as many entries or onBindViewHolder throws IndexOutOfBoundsException.
        return mTargetShareIntents.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView mAppIcon;
        public final TextView mAppName;

        public ViewHolder(View view) {
            super(view);
            mAppIcon = view.findViewById(R.id.img_share_app_icon);
            mAppName = view.findViewById(R.id.txt_share_app_name);
            // The position is read at click time, not at bind time, so a recycled view holder
            // still starts the intent of the row it shows now.
            view.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // NO_POSITION (-1) arrives while a row is being removed or before a data change is
                // laid out; using it as an index would throw.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                mContext.startActivity(mTargetShareIntents.get(position));
                // With no dialog set, the activity still starts but the picker stays open.
                if (mAlertDialog != null && mAlertDialog.isShowing()) {
                    mAlertDialog.dismiss();
                }
            });
        }
    }
}
