/*
 * Callback interface that hands a list of phone video files to its implementer and returns a
 * boolean.
 */
package com.drarenex.statussaver.listeners;

import com.drarenex.statussaver.player.entity.PhoneVideoFileData;

import java.util.ArrayList;

public interface IPartialVideoList {
    boolean onVideoObtained(ArrayList<PhoneVideoFileData> list);
}
