package com.drarenex.statussaver.fragment;

import com.drarenex.statussaver.player.entity.PhoneVideoFileData;

import java.util.ArrayList;

/**
 * Receives the list of videos found on the phone; the flag marks a result delivered before
 * subtitle matching finished.
 */
public interface IVideosInPhoneListener {
    void onPhoneVideoList(ArrayList<PhoneVideoFileData> videos, boolean inCompleteWithoutSubs);
}
