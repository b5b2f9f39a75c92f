/*
 * Stand-in for HiPermission's PermissionCallback (see HiPermission). Runs on the main thread.
 */
package me.weyye.hipermission;

public interface PermissionCallback {
    /** The request ended with some permission still denied. */
    void onClose();

    /** Every permission asked for is granted. */
    void onFinish();

    void onDeny(String permission, int position);

    void onGuarantee(String permission, int position);
}
