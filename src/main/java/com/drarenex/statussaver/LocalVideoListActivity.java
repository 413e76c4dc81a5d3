/*
 * Hosts the folder list fragment and routes its events. A tapped folder opens the folder screen
 * for a result, and the returned folder, deleted list and renamed list are handed back to the
 * fragment. The fragment reference is kept in a field and looked up again after recreation. A
 * finished storage permission request makes the fragment reload.
 */
package com.drarenex.statussaver;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.drarenex.statussaver.fragment.VideoCollectionListFragment;
import com.drarenex.statussaver.player.entity.PhoneVideoFileData;
import com.drarenex.statussaver.player.entity.VideoCollectionData;
import com.drarenex.statussaver.utils.PermissionUtility;
import com.drarenex.statussaver.utils.StartActivityUtility;

import java.util.ArrayList;

/**
 * The phone's video folders (VideoCollectionListFragment); a folder opens in
 * LocalVideoFolderActivity, whose renames and deletions are applied to the list on return.
 */
public class LocalVideoListActivity extends BaseActivity implements
        VideoCollectionListFragment.OnListFragmentInteractionListener {

    private VideoCollectionListFragment mVideoCollectionListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_video_list);
        setTitle(R.string.player_all_videos_title);
        // A fresh start adds a new fragment. After recreation the fragment manager has restored
        // it, so only the reference is looked up again.
        if (savedInstanceState == null) {
            mVideoCollectionListFragment = VideoCollectionListFragment.newInstance(false);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fl_video_collection_container, mVideoCollectionListFragment)
                    .commit();
        } else {
            mVideoCollectionListFragment = (VideoCollectionListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fl_video_collection_container);
        }
    }

    @Override
    public void onListFragmentInteraction(VideoCollectionData videoCollectionData) {
        if (videoCollectionData != null) {
            StartActivityUtility.launchFolderVideodActivity(this, videoCollectionData);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the folder screen is applied, and only while the fragment
        // is known.
        if (requestCode == StartActivityUtility.REQUEST_CODE_FOLDER_VIDEO_ACTIVITY && resultCode == RESULT_OK
                && data != null && mVideoCollectionListFragment != null) {
            VideoCollectionData folder = (VideoCollectionData) data.getSerializableExtra(StartActivityUtility.MEDIAL_FOLDER_EXTRA);
            // Either list may be null when its extra is absent, and it is passed on as it is
            // together with the folder.
            ArrayList<PhoneVideoFileData> deletedVideos = (ArrayList<PhoneVideoFileData>) data.getSerializableExtra(StartActivityUtility.FOLDER_DELETED_VIDEOS_EXTRA);
            ArrayList<PhoneVideoFileData> renamedVideos = (ArrayList<PhoneVideoFileData>) data.getSerializableExtra(StartActivityUtility.FOLDER_UPDATED_VIDEOS_EXTRA);
            // Without the folder, the two lists are dropped.
            if (folder != null) {
                mVideoCollectionListFragment.updateVideoDirectoryInfo(folder, deletedVideos, renamedVideos);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The fragment asks for the read permission on attach and loads nothing without it.
        if (requestCode == PermissionUtility.READ_EXTERNALSTORAGE_PERMISSION_REQUEST_CODE
                && mVideoCollectionListFragment != null) {
            mVideoCollectionListFragment.refreshData(false);
        }
    }
}
