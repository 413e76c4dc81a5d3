package com.drarenex.statussaver.fragment;

import com.drarenex.statussaver.player.entity.PhoneVideoFileData;

import java.util.ArrayList;

/**
 * Receives the list of videos found on the phone; the flag marks a partial result delivered
 * while the scan is still running.
 */
public interface IVideosInPhoneListener {
    void onPhoneVideoList(ArrayList<PhoneVideoFileData> videos, boolean isPartial);
}
