/*
 * Lists the videos of one folder, received as a serializable extra, and lets the user play,
 * inspect, rename or delete them through VideosInCollectionAdapter. The adapter works on the
 * folder's own video list, and its rename and delete callbacks are recorded in two lists here.
 * When the screen finishes, it packs the folder, now holding the adapter's changes, together with
 * those two lists into the result.
 */
package com.drarenex.statussaver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarenex.statussaver.adapters.VideosInCollectionAdapter;
import com.drarenex.statussaver.player.entity.PhoneVideoFileData;
import com.drarenex.statussaver.player.entity.VideoCollectionData;
import com.drarenex.statussaver.utils.StartActivityUtility;

import java.util.ArrayList;

/**
 * The videos of one folder (extra "mediaitems"). The renamed and deleted videos go back to the
 * folder list as the result, so it can update that folder's row.
 */
public class LocalVideoFolderActivity extends BaseActivity implements
        VideosInCollectionAdapter.OnListAdapterInteractionListener {

    private VideoCollectionData mMediaFolder;
    private ArrayList<PhoneVideoFileData> mVideoList;
    /**
     * Each renamed item appears at most once, and an item deleted later is moved from here to
     * mDeletedVideos.
     */
    private final ArrayList<PhoneVideoFileData> mRenamedVideos = new ArrayList<>();
    private final ArrayList<PhoneVideoFileData> mDeletedVideos = new ArrayList<>();
    private TextView mNoVideosTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_video_folder);
        mMediaFolder = (VideoCollectionData) getIntent().getSerializableExtra(StartActivityUtility.MEDIAL_FOLDER_EXTRA);
        // A folder without a video list cannot back the adapter, so the screen closes then as
        // well.
        if (mMediaFolder == null || mMediaFolder.getVideoList() == null) {
            finish();
            return;
        }
        setTitle(mMediaFolder.getVideoFolderName());
        // The adapter shares this list, so its deletions and renames show in the folder as well.
        mVideoList = mMediaFolder.getVideoList();
        mNoVideosTxt = findViewById(R.id.txt_no_videos_in_folder);

        RecyclerView recyclerView = findViewById(R.id.rv_videos_in_folder);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, linearLayoutManager.getOrientation()));
        recyclerView.setAdapter(new VideosInCollectionAdapter(mVideoList, this));
        showNoVideosMsg();
    }

    private void showNoVideosMsg() {
        mNoVideosTxt.setVisibility(mVideoList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Index of this very item in this screen's list.
     */
    private static int indexOfItem(ArrayList<PhoneVideoFileData> list, PhoneVideoFileData item) {
        // Compares references, not equals, so only the exact instance the adapter reports matches;
        // a separate object with equal data gives -1.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onListAdapterInteraction(PhoneVideoFileData item, int position) {
        // The player gets the index from this list rather than the adapter position, and nothing
        // starts when the item is no longer in the list.
        int index = indexOfItem(mVideoList, item);
        if (index > -1) {
            StartActivityUtility.startPlayerActivity(this, item, index, mMediaFolder);
        }
    }

    @Override
    public void showVideoDetails(PhoneVideoFileData item) {
        StartActivityUtility.launchVideoDetails(this, item);
    }

    @Override
    public void onRenamedVideo(PhoneVideoFileData item, int position) {
        // Renaming the same item twice still records it only once.
        if (indexOfItem(mRenamedVideos, item) < 0) {
            mRenamedVideos.add(item);
        }
    }

    @Override
    public void onDeleteVideo(PhoneVideoFileData item, int position) {
        // A deleted video is dropped from the renamed list, so the caller never receives it as
        // both renamed and deleted.
        int renamedIndex = indexOfItem(mRenamedVideos, item);
        if (renamedIndex > -1) {
            mRenamedVideos.remove(renamedIndex);
        }
        mDeletedVideos.add(item);
        // Reads the shared list, so the empty message shows once the adapter's removal has left
        // that list empty.
        showNoVideosMsg();
    }

    @Override
    public void finish() {
        // A result is set whenever a folder was received, including when the user leaves with
        // back, because this is the only place the result is built.
        if (mMediaFolder != null) {
            Intent result = new Intent();
            result.putExtra(StartActivityUtility.MEDIAL_FOLDER_EXTRA, mMediaFolder);
            result.putExtra(StartActivityUtility.FOLDER_UPDATED_VIDEOS_EXTRA, mRenamedVideos);
            result.putExtra(StartActivityUtility.FOLDER_DELETED_VIDEOS_EXTRA, mDeletedVideos);
            setResult(RESULT_OK, result);
        }
        super.finish();
    }
}
