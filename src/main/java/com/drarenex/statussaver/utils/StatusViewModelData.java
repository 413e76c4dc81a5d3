/*
 * Holds status-screen state in a ViewModel as LiveData: the viewed WhatsApp statuses, the saved
 * statuses, a refresh-in-progress flag and the current tab. Screens observe the getters' LiveData,
 * while loaders push new lists through the setters. setValue is used throughout, so these methods
 * must run on the main thread, as LiveData requires.
 */
package com.drarenex.statussaver.utils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.drarenex.statussaver.player.entity.StatusInfo;

import java.util.ArrayList;

public class StatusViewModelData extends ViewModel {
    private final MutableLiveData<ArrayList<StatusInfo>> mStatusViewList = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<StatusInfo>> mSavedStatusList = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mIsStatusDataRefreshStarted = new MutableLiveData<>();
    private final MutableLiveData<Integer> mCurTab = new MutableLiveData<>();

    public void setWhatsAppStatus(ArrayList<StatusInfo> list) {
        mStatusViewList.setValue(list);
    }

    public void setSavedStatus(ArrayList<StatusInfo> list) {
        mSavedStatusList.setValue(list);
    }

    /**
     * Returns the mutable LiveData itself, so callers can both observe it and post values to it.
     */
    public MutableLiveData<Boolean> isStatusDataRefreshStarted() {
        return mIsStatusDataRefreshStarted;
    }

    public MutableLiveData<ArrayList<StatusInfo>> getSavedStatusList() {
        return mSavedStatusList;
    }

    public MutableLiveData<ArrayList<StatusInfo>> getStatusViewList() {
        return mStatusViewList;
    }

    /**
     * Inserts at the front and notifies observers. Duplicates are skipped per StatusInfo.equals.
     * The first save creates the list.
     */
    public void saveStatus(StatusInfo statusInfo) {
        ArrayList<StatusInfo> list = mSavedStatusList.getValue();
        if (list != null) {
            // The same list instance is mutated and set again; setValue still notifies observers
            // even though the reference is unchanged.
            if (!list.contains(statusInfo)) {
                list.add(0, statusInfo);
                mSavedStatusList.setValue(list);
            }
        } else {
            list = new ArrayList<>();
            list.add(statusInfo);
            mSavedStatusList.setValue(list);
        }
    }

    public void setLoading(boolean isLoading) {
        mIsStatusDataRefreshStarted.setValue(isLoading);
    }

    public void setCurTab(int tabId) {
        mCurTab.setValue(tabId);
    }

    /**
     * Returns 0 until a tab has been set.
     */
    public int getCurTab() {
        Integer value = mCurTab.getValue();
        if (value != null)
            return value;
        else
            return 0;
    }
}
