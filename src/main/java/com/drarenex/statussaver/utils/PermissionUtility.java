/*
 * Checks and requests Android runtime permissions for storage, reading video and posting
 * notifications. Each request method does nothing if the permission is already granted. Otherwise
 * it shows an explaining AlertDialog when the system says a rationale is due, or asks the system
 * directly; the dialog's Yes button sends that same system request. Every request carries a fixed
 * request code, so the activity's permission-result callback can tell them apart. A No in the
 * write-storage, read-video or read-storage dialogs is passed on with that code to
 * MainBottomBarActivity.onPermissionDenied.
 */
package com.drarenex.statussaver.utils;

import android.Manifest;
import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drarenex.statussaver.MainBottomBarActivity;
import com.drarenex.statussaver.R;

public class PermissionUtility {

    /**
     * These codes go both to ActivityCompat.requestPermissions and to onPermissionDenied, and must
     * stay distinct so each result can be matched to its request.
     */
    public static final int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 11;
    public static final int READ_VIDEO_PERMISSION_REQUEST_CODE = 12;
    public static final int READ_EXTERNALSTORAGE_PERMISSION_REQUEST_CODE = 14;
    public static final int POST_NOTIFICATION_PERMISSION = 78;

    /**
     * Returns true with no system check whenever Utility.isApiLevel29AndAbove() is true; otherwise
     * it reflects the WRITE_EXTERNAL_STORAGE grant.
     */
    public static boolean hasPermission(Context context) {
        boolean result = false;
        if (Utility.isApiLevel29AndAbove()||ContextCompat.checkSelfPermission(context, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            result = true;
        }
        return result;
    }

    /**
     * Checks READ_MEDIA_VIDEO alone; unlike hasPermission, it has no API-level shortcut.
     */
    public static boolean hasReadVideoPermission(Context context) {
        boolean result = false;
        if (ContextCompat.checkSelfPermission(context, permission.READ_MEDIA_VIDEO ) == PackageManager.PERMISSION_GRANTED) {
            result = true;
        }
        return result;
    }

    /**
     * shouldShowRequestPermissionRationale turns true after the user has refused once, so the
     * explaining dialog comes first; otherwise the system prompt appears at once.
     */
    public static void requestReadVideoPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.READ_MEDIA_VIDEO)) {
                showReadPermissionRequestDialog(activity);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission.READ_MEDIA_VIDEO}, READ_VIDEO_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE without the API-level shortcut, so it can still ask on devices
     * where hasPermission already returns true.
     */
    public static void requestPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRequestDialog(activity);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Yes repeats the system request with WRITE_STORAGE_PERMISSION_REQUEST_CODE, and No reports a
     * denial under that same code.
     */
    private static void showPermissionRequestDialog(final Activity inActivity) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(inActivity);
        alertBuilder.setTitle(R.string.please_give_requested_permission);
        alertBuilder.setMessage(R.string.app_required_write_stoage_permission);
        alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(inActivity, new String[]{permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_PERMISSION_REQUEST_CODE);

            }
        });
        alertBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onPermissionDenied(inActivity,WRITE_STORAGE_PERMISSION_REQUEST_CODE);
            }
        });
        alertBuilder.show();
    }

    /**
     * Only a MainBottomBarActivity is told of the refusal; for any other activity it is dropped
     * without notice.
     */
    private static void onPermissionDenied(Activity inActivity,int requestCode) {
        if (inActivity instanceof MainBottomBarActivity) {
            MainBottomBarActivity mainActivity = (MainBottomBarActivity) inActivity;
            mainActivity.onPermissionDenied(requestCode);
        }
    }

    /**
     * Read-video counterpart of showPermissionRequestDialog, using READ_MEDIA_VIDEO and
     * READ_VIDEO_PERMISSION_REQUEST_CODE.
     */
    private static void showReadPermissionRequestDialog(final Activity inActivity) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(inActivity);
        alertBuilder.setTitle(R.string.please_give_requested_permission);
        alertBuilder.setMessage(R.string.app_required_read_storage_permission);
        alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(inActivity, new String[]{permission.READ_MEDIA_VIDEO }, READ_VIDEO_PERMISSION_REQUEST_CODE);
            }
        });
        alertBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onPermissionDenied(inActivity,READ_VIDEO_PERMISSION_REQUEST_CODE);
            }
        });
        alertBuilder.show();
    }

    public static boolean hasPostNotificationPermisstion(Context context) {
        boolean result = false;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            result = true;
        }
        return result;
    }
    /**
     * Reads the READ_EXTERNAL_STORAGE grant through the activity's context and requests nothing.
     */
    public static boolean hasReadSDCardPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * isClose decides what No in the rationale dialog does: true finishes the activity, while
     * false reports the denial as the other dialogs do.
     */
    public static void requestReadSDCardPermission(Activity activity, boolean isClose) {
        if (ContextCompat.checkSelfPermission(activity, permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.READ_EXTERNAL_STORAGE)) {
                showSDPermissionRequestDialog(activity, isClose);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission.READ_EXTERNAL_STORAGE}, READ_EXTERNALSTORAGE_PERMISSION_REQUEST_CODE);
            }
        }
    }

    private static void showSDPermissionRequestDialog(Activity activity, boolean isClose) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setTitle(R.string.please_give_read_permission);
        alertBuilder.setMessage(R.string.app_required_read_stoage_permission);
        alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(activity, new String[]{permission.READ_EXTERNAL_STORAGE}, READ_EXTERNALSTORAGE_PERMISSION_REQUEST_CODE);
            }
        });
        alertBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (isClose) {
                    activity.finish();
                } else {
                    onPermissionDenied(activity,READ_EXTERNALSTORAGE_PERMISSION_REQUEST_CODE);
                }
            }
        });
        alertBuilder.show();
    }
    /**
     * Same check, rationale and request flow, for POST_NOTIFICATIONS with code 78.
     */
    public static void requestPostNotificationPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                showPostNotificationPermissionRequestDialog(activity);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, POST_NOTIFICATION_PERMISSION);
            }
        }
    }

    /**
     * This dialog has only a Yes button, so dismissing it reports nothing and no denial reaches
     * the activity.
     */
    private static void showPostNotificationPermissionRequestDialog(final Activity inActivity) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(inActivity);
        alertBuilder.setTitle(R.string.please_give_post_notification_permisstion);
        alertBuilder.setMessage(R.string.app_requires_post_notification_permission_to_display_notification);
        alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(inActivity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, POST_NOTIFICATION_PERMISSION);

            }
        });
        alertBuilder.show();
    }


}
