/*
 * Pairs two status lists, the saved ones and all of them, both fixed once constructed.
 */
package com.drarenex.statussaver.player.entity;

import java.util.ArrayList;

public class StatusData {
    public final ArrayList<StatusInfo> mSavedStatus;
    public final ArrayList<StatusInfo> mAllStatus;

    public StatusData(ArrayList<StatusInfo> savedStatus, ArrayList<StatusInfo> all){
        this.mSavedStatus = savedStatus;
        this.mAllStatus = all;
    }
}
