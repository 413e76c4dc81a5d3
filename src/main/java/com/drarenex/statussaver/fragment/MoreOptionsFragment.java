/*
 * Shows three tappable rows and opens a screen for the one tapped: the list of all local videos,
 * or the WhatsApp image or video display with the media type passed as an intent extra.
 * onCreateView makes this fragment the click listener of each row, and onClick routes by the
 * clicked view's id. When attached, the host activity's floating action button, looked up at
 * runtime by the resource name "fab", is hidden.
 */
package com.drarenex.statussaver.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.drarenex.statussaver.LocalVideoListActivity;
import com.drarenex.statussaver.R;
import com.drarenex.statussaver.WhatsAppMediaDisplayActivity;

public class MoreOptionsFragment extends Fragment implements View.OnClickListener {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_options                , container, false);
        View wpVideo = view.findViewById(R.id.tr_whats_app_videos);
        View wpImg = view.findViewById(R.id.tr_whats_app_images);
        View allLocalVideo = view.findViewById(R.id.tr_all_local_videos);
        wpVideo.setOnClickListener(this);
        wpImg.setOnClickListener(this);
        allLocalVideo.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tr_all_local_videos:
                Intent i = new Intent();
                i.setClass(getActivity(), LocalVideoListActivity.class);
                // Request code 201 identifies this launch when its result is delivered back to the
                // fragment.
                startActivityForResult(i, 201);
                break;

            case R.id.tr_whats_app_images:
                Intent imgIntent = new Intent();
                // WhatsAppMediaDisplayActivity reads the media type under the key "typeofmedia";
                // the video branch below passes "WhatsApp Video" under the same key.
                imgIntent.putExtra("typeofmedia", "WhatsApp Images");
                imgIntent.setClass(getActivity(), WhatsAppMediaDisplayActivity.class);
                startActivity(imgIntent);
                break;
            case R.id.tr_whats_app_videos:
                Intent videoIntent = new Intent();
                videoIntent.putExtra("typeofmedia", "WhatsApp Video");
                videoIntent.setClass(getActivity(), WhatsAppMediaDisplayActivity.class);
                startActivity(videoIntent);
                break;

        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (context instanceof Activity) {
                // getIdentifier resolves the id by name and returns 0 when no such id exists, so
                // the lookup is skipped then; any exception in this block is caught and ignored,
                // and attaching continues.
                int fabId = getResources().getIdentifier("fab", "id", context.getPackageName());
                if (fabId > 0) {
                    FloatingActionButton fabView = ((Activity) context).findViewById(fabId);
                    if (fabView != null) {
                        fabView.hide();
                    }
                }
            }
        } catch (Exception e) {

        }
    }
}
