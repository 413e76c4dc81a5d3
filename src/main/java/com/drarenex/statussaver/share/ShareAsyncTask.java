/*
 * Lists the apps that can receive several shared items of one MIME type and shows them in a picker
 * dialog. onPreExecute shows a progress dialog. doInBackground asks the PackageManager for every
 * activity that handles ACTION_SEND_MULTIPLE for that type and builds one targeted intent for
 * each. onPostExecute hides the progress dialog and shows either the picker or, when nothing
 * matched, a toast. Three lists filled in the background share index positions: entry i of the
 * names, icons and intents all describe the same target, and the adapter receives all three.
 */
package com.drarenex.statussaver.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarenex.statussaver.R;

import java.util.ArrayList;
import java.util.List;

public class ShareAsyncTask extends AsyncTask<String, String, Void> {
    private final ProgressDialog mProgressDialog;
    private Activity context;
    /**
     * Content URIs attached as EXTRA_STREAM to each target intent built in doInBackground.
     */
    private ArrayList<Uri> uriList;
    /**
     * These parallel lists are written only in doInBackground and read in onPostExecute, which
     * AsyncTask runs after doInBackground returns, so their contents are complete when the picker
     * is built.
     */
    private ArrayList<Intent> targetShareIntents = new ArrayList<>();
    private ArrayList<String>appNames=new ArrayList<>();
    private ArrayList<Drawable>appIcons=new ArrayList<>();
    public ShareAsyncTask(Activity context, ArrayList<Uri> uriList)
    {
        this.context=context;
        this.uriList=uriList;
        mProgressDialog=new ProgressDialog(context);
    }
    @Override
    protected void onPreExecute() {
        mProgressDialog.setMessage("Loading shareable apps.\nplease wait.");
        mProgressDialog.show();
    }

    @Override
    protected Void doInBackground(String... strings) {
        boolean blueToothFound = false;
        // The caller must pass the MIME type as the first argument to execute; with no arguments
        // this index throws.
        String type = strings[0];
        Intent supportIntent = new Intent();
        supportIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        supportIntent.setType(type);
        //Load all the apps that can handle this intent
        final PackageManager pm = context.getPackageManager();
        // Each ResolveInfo is one activity, so an app that exposes two share activities appears
        // twice in the picker.
        List<ResolveInfo> matches = pm.queryIntentActivities(supportIntent, 0);
        if (!matches.isEmpty()) {
            // Add all supported intent to the list
            for (ResolveInfo info : matches) {
                String modulePackageName = info.activityInfo.packageName;
                appIcons.add(info.loadIcon(pm));
                appNames.add(info.loadLabel(pm).toString());
                // A substring test on the package name; a match means Bluetooth already came back
                // from the query, so the manual Bluetooth entry below is skipped.
                if(modulePackageName.contains("android.bluetooth")) {
                    blueToothFound =true;
                }
                // Create a new Intent with this intent and add the intent to a list of
                // target intents that we will later show as 'apps'.
                final Intent targetIntent = new Intent();
                System.out.println(info.activityInfo.packageName + "\t" + info.activityInfo.name);
                // Naming the exact component makes the intent open this activity directly rather
                // than going through a chooser.
                targetIntent.setComponent(new ComponentName(modulePackageName,info.activityInfo.name));
                targetIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                targetIntent.setType(type);
                // Lets the receiving app read the content URIs in the stream extra without holding
                // its own permission on them.
                targetIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                targetIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                targetIntent.setPackage(modulePackageName);
                targetIntent.putExtra(Intent.EXTRA_TEXT,"Save your friends Status https://play.google.com/store/apps/details?id="+context.getPackageName());
                targetShareIntents.add(targetIntent);
            }
        }
        //code to add bluetooth sharing
            if (!blueToothFound && appInstalledOrNot("com.android.bluetooth",pm)) {
                final Intent targetIntent1 = new Intent();
                targetIntent1.setComponent(new ComponentName("com.android.bluetooth", "com.android.bluetooth.opp.BluetoothOppLauncherActivity"));
                targetIntent1.setAction(Intent.ACTION_SEND_MULTIPLE);
                targetIntent1.setType(type);
                targetIntent1.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                targetIntent1.setPackage("com.android.bluetooth");
                targetIntent1.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A name and an icon too, so the three lists stay the same length.
                appNames.add("Bluetooth");
                appIcons.add(pm.getDefaultActivityIcon());
                targetShareIntents.add(targetIntent1);
            }
        return null;
    }

    /**
     * Reports whether the package exists by asking for its PackageInfo; NameNotFoundException is
     * the not-installed case, so any other exception still propagates.
     */
    private boolean appInstalledOrNot(String packageName,PackageManager pm) {
        boolean app_installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }


    @Override
    public void onPostExecute(Void result) {
        // The dialog may already be closed, for example by a back press while loading, so it is
        // dismissed only if it is still showing.
        if(mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
        }
        if (!targetShareIntents.isEmpty()) {
            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
            builder.setTitle("Share with");
            // The adapter gets the three parallel lists in the same order, so position i maps one
            // name and icon to one intent.
            ShareDownloadsBaseAdapter shareDownloadsBaseAdapter=new ShareDownloadsBaseAdapter(context,targetShareIntents,appNames,appIcons);
            View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_layout_share_video_list,null);
            final RecyclerView listView = contentView.findViewById(R.id.recycle_view_share_supported_app_list);
            listView.setAdapter(shareDownloadsBaseAdapter);
            listView.setLayoutManager(new LinearLayoutManager(context));
            builder.setView(contentView);
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // show() both creates and displays the dialog; the adapter receives it afterwards
            // through updateMatDialog, because the dialog does not exist yet when the adapter is
            // constructed.
            android.app.AlertDialog alertDialog=builder.show();
            shareDownloadsBaseAdapter.updateMatDialog(alertDialog);

        }
        else
        {
            Toast.makeText(context,R.string.sorry_no_external_app_found_to_share, Toast.LENGTH_SHORT).show();
        }
    }

}
