/*
 * Shows a details table for one phone video received as a serializable extra. Name, path, date and
 * subtitle path come straight from that object, size is formatted from its byte count, and
 * duration, title, MIME type and resolution are read from the file by readMetaData. setDetail then
 * fills each row or hides it, so the screen lists only what is known. Without the extra the
 * activity closes at once.
 */
package com.drarenex.statussaver;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.drarenex.statussaver.player.entity.PhoneVideoFileData;
import com.drarenex.statussaver.player.entity.VideoMetaData;
import com.drarenex.statussaver.utils.MediaUtility;
import com.drarenex.statussaver.utils.StartActivityUtility;

import java.text.DateFormat;
import java.util.Date;

/**
 * Name, path, size, date, duration and resolution of one phone video (extra VIDEO_EXTRA).
 */
public class LocalVideoDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_video_details);
        setTitle(R.string.player_video_details_title);
        PhoneVideoFileData video = (PhoneVideoFileData) getIntent().getSerializableExtra(StartActivityUtility.VIDEO_EXTRA);
        // Without the extra there is nothing to show, so the screen closes before any view is
        // filled.
        if (video == null) {
            finish();
            return;
        }
        VideoMetaData metaData = readMetaData(video);
        setDetail(R.id.tr_video_name, R.id.txt_video_name, video.getName());
        setDetail(R.id.tr_video_path, R.id.txt_video_path, video.getPath());
        setDetail(R.id.tr_video_size, R.id.txt_video_size, metaData.getFileSize());
        // The stored last-modified value is taken as epoch milliseconds and formatted in the
        // device's default locale and time zone.
        setDetail(R.id.tr_video_date, R.id.txt_video_date,
                DateFormat.getDateTimeInstance().format(new Date(video.getLastModified())));
        setDetail(R.id.tr_video_duration, R.id.txt_video_duration, metaData.getVideoDuration());
        setDetail(R.id.tr_video_resolution, R.id.txt_video_resolution, metaData.getVideoDimension());
        setDetail(R.id.tr_video_type, R.id.txt_video_type, metaData.getMimeType());
        setDetail(R.id.tr_video_subtitle, R.id.txt_video_subtitle, video.getSubTitlePath());
    }

    /**
     * Duration, title, mime type and "WxH" from the file itself; what cannot be read stays null.
     */
    private VideoMetaData readMetaData(PhoneVideoFileData video) {
        String duration = null, title = null, mimeType = null, dimension = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Every read sits in one try. If setDataSource fails, all four values stay null. If the
        // duration text is not a number, parseLong throws before title, MIME type and dimension
        // are read, so those stay null too.
        try {
            retriever.setDataSource(video.getPath());
            String durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationMs != null) {
                duration = MediaUtility.millisToString(Long.parseLong(durationMs.trim()));
            }
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // Both sides are needed: width 1280 and height 720 give "1280x720", while a missing
            // width or height leaves the resolution row hidden.
            if (width != null && height != null) {
                dimension = width + "x" + height;
            }
        } catch (Exception ignore) {
        } finally {
            // release is wrapped as well, so a failure while freeing the retriever cannot lose the
            // values already read.
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
        // The file size is formatted outside the try from the size stored in the object, so it
        // shows even when the file itself cannot be opened.
        return new VideoMetaData(duration, title, mimeType, dimension, Formatter.formatFileSize(this, video.getSize()));
    }

    /**
     * A row without a value is hidden.
     */
    private void setDetail(int rowId, int valueId, String value) {
        // Null and empty are treated alike, so a row whose metadata could not be read disappears
        // rather than showing blank.
        if (value == null || value.isEmpty()) {
            findViewById(rowId).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(valueId)).setText(value);
        }
    }
}
