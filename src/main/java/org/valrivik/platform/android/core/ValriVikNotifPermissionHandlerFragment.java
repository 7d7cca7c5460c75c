package org.valrivik.platform.android.core;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.valrivik.platform.android.R;

/**
 * A class that stores the logic for requesting notifications permission
 * along with some common UI operations to carry out.
 */
public abstract class ValriVikNotifPermissionHandlerFragment extends ValriVikFragment {
    public static final String NOTIF_PERMISSION_REQUEST_ID_KEY = "NOTIF_PERMISSION_REQUEST_ID";
    public static final String NOTIF_PERMISSION_FROM_SETTINGS_ID_KEY = "NOTIF_PERMISSION_FROM_SETTINGS_ID";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both handlers are registered on the activity under their keys, so results of later
        // requests are routed back to this fragment.
        safeCallOnParent(ValriVikActivity.class, activity -> {
            // The settings screen sends back no permission result, so the current notification
            // state is read again.
            activity.setupResultHandler(NOTIF_PERMISSION_FROM_SETTINGS_ID_KEY, (resultCode, requestIntent, payloadIntent) -> {
                if (GlobalContext.areNotificationsEnabled(activity)) {
                    this.notifGrantedCallback();
                }
                else {
                    this.updateDisplay();
                }
            });
            activity.setupPermissionHandler(NOTIF_PERMISSION_REQUEST_ID_KEY, (request, permissions, grantResults) -> {
                // An empty grantResults, as when the request is interrupted, falls through to
                // updateDisplay.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.notifGrantedCallback();
                }
                else if (grantResults.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !activity.shouldShowRequestPermissionRationale(permissions[0])) {
                    // You either denied the permission ONCE if never bothered before
                    // Or you have checked the "Don't ask me again" checkbox if before.
                    // Either way, the system won't show the permission dialog again so we must point the user to Settings
                    this.showCustomNotifDialog(activity);
                }
                else {
                    this.updateDisplay();
                }
            });
        });
    }

    /**
     * Call this at the time you need for notifications permissions
     */
    protected void requestNotifPermission() {
        this.safeCallOnParent(ValriVikActivity.class, activity -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The outcome arrives in the permission handler registered under
                // NOTIF_PERMISSION_REQUEST_ID_KEY.
                activity.requestPermissions(null, new String[] {Manifest.permission.POST_NOTIFICATIONS}, NOTIF_PERMISSION_REQUEST_ID_KEY);
            } else {
                // No runtime permission before Android 13, so point the user to the settings
                this.showCustomNotifDialog(activity);
            }
        });
    }

    private void showCustomNotifDialog(ValriVikActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ValriVikDialogTheme);
        builder.setTitle(R.string.notif_permission_blocked);
        // The subtitle is formatted with the app name.
        builder.setMessage(this.getString(R.string.notif_permission_subtitle, this.getString(R.string.app_name)));
        builder.setPositiveButton(R.string.sdk_settings, (dialog, which) -> activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getContext().getPackageName(), null)), NOTIF_PERMISSION_FROM_SETTINGS_ID_KEY));
        builder.setNegativeButton(R.string.sdk_cancel, (dialog, which) -> dialog.dismiss());
        // Also fires after either button closes the dialog, so the display is refreshed whatever
        // the choice.
        builder.setOnDismissListener(dialog -> this.updateDisplay());
        builder.show();
    }

    /**
     * Called when notifiations has been provisionned.
     * By default calls updateDisplay() that you override to contain your updatePermissionStatus method
     */
    protected void notifGrantedCallback() {
        this.updateDisplay();
    }

    /**
     * Called whenever activityResult is called (i.e. switching back from settings) or requestPermissionRequest is called
     */
    protected abstract void updateDisplay();
}
