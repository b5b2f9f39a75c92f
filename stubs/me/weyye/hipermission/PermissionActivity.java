/*
 * Part of the HiPermission stand-in (see HiPermission): a transparent activity that asks the
 * system for the missing permissions and reports each answer to the callback.
 * The manifest declares it with a translucent theme.
 */
package me.weyye.hipermission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

public class PermissionActivity extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    /** The callback of the check that started this activity. */
    static PermissionCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
            requestPermissions(permissions.toArray(new String[0]), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback listener = callback;
        callback = null;
        finish();
        if (listener == null) {
            return;
        }
        boolean all = permissions.length > 0;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                listener.onGuarantee(permissions[i], i);
            } else {
                all = false;
                listener.onDeny(permissions[i], i);
            }
        }
        if (all) {
            listener.onFinish();
        } else {
            listener.onClose();
        }
    }
}
