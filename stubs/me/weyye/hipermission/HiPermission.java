/*
 * Stand-in for HiPermission (me.weyye.hipermission.HiPermission): checks the listed permissions,
 * asks for the missing ones through PermissionActivity, and tells the callback the outcome:
 * onFinish at once when all are granted (or below API 23), else onGuarantee / onDeny per
 * permission asked, then onFinish or onClose.
 */
package me.weyye.hipermission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class HiPermission {
    private final Context context;
    private List<PermissionItem> items = new ArrayList<>();

    private HiPermission(Context context) {
        this.context = context;
    }

    public static HiPermission create(Context context) {
        return new HiPermission(context);
    }

    public HiPermission permissions(List<PermissionItem> items) {
        this.items = items;
        return this;
    }

    /**
     * This stub asks the system directly; HiPermission first shows its own dialog listing each
     * item's name and icon.
     */
    public void checkMutiPermission(PermissionCallback callback) {
        ArrayList<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (PermissionItem item : items) {
                if (context.checkSelfPermission(item.Permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(item.Permission);
                }
            }
        }
        if (missing.isEmpty()) {
            callback.onFinish();
            return;
        }
        PermissionActivity.callback = callback;
        Intent intent = new Intent(context, PermissionActivity.class)
                .putStringArrayListExtra(PermissionActivity.EXTRA_PERMISSIONS, missing);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
