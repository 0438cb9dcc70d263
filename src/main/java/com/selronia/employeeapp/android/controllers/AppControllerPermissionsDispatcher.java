/*
 * Gates AppController's location-tracking and camera actions behind runtime permission checks. If
 * the permission is already held, the action runs at once; otherwise the controller's rationale
 * dialog is shown when the system says one is due, or the system prompt is raised directly.
 * Request codes 0 and 1 tie each system answer back to its action in onRequestPermissionsResult,
 * which AppController must forward to. Rationale dialogs receive a request object that holds the
 * activity weakly, so proceed and cancel do nothing once the activity is gone.
 */
package com.selronia.employeeapp.android.controllers;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class AppControllerPermissionsDispatcher {
    /**
     * Request codes must differ from each other so the switch can tell the results apart.
     */
    private static final int REQUEST_REQUESTCAMERA = 0;

    private static final String[] PERMISSION_REQUESTCAMERA = new String[]{Manifest.permission.CAMERA};

    private static final int REQUEST_STARTLOCATIONTRACKING = 1;

    private static final String[] PERMISSION_STARTLOCATIONTRACKING = new String[]{"android.permission.ACCESS_FINE_LOCATION"};

    private AppControllerPermissionsDispatcher() {
    }

    static void startLocationTrackingWithPermissionCheck(AppController target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTLOCATIONTRACKING)) {
            target.startLocationTracking();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTLOCATIONTRACKING)) {
                target.showRationaleForLocation(new AppControllerStartLocationTrackingPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_STARTLOCATIONTRACKING, REQUEST_STARTLOCATIONTRACKING);
            }
        }
    }

    static void requestCameraWithPermissionCheck(AppController target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTCAMERA)) {
            target.requestCamera();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTCAMERA)) {
                target.showRationaleForCamera(new AppControllerRequestCameraPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_REQUESTCAMERA, REQUEST_REQUESTCAMERA);
            }
        }
    }

    static void onRequestPermissionsResult(AppController target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STARTLOCATIONTRACKING:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.startLocationTracking();
                } else {
                    // After a denial, a false rationale check means the system will not ask again,
                    // so the never-ask message is shown; true means a plain denial.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTLOCATIONTRACKING)) {
                        target.showNeverAskForLocation();
                    } else {
                        target.showDeniedForLocation();
                    }
                }
                break;
            case REQUEST_REQUESTCAMERA:
                // A camera denial has no handler, so it is silently ignored.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestCamera();
                }
                break;
            // Codes from other requests are ignored here.
            default:
                break;
        }
    }

    private static final class AppControllerStartLocationTrackingPermissionRequest implements PermissionRequest {
        /**
         * Held weakly so a pending dialog does not keep a finished activity alive; each method
         * returns early if it is gone.
         */
        private final WeakReference<AppController> weakTarget;

        private AppControllerStartLocationTrackingPermissionRequest(AppController target) {
            this.weakTarget = new WeakReference<AppController>(target);
        }

        @Override
        public void proceed() {
            AppController target = weakTarget.get();
            if (target == null) return;
            // Reuses the location request code so the answer comes back to the location branch.
            ActivityCompat.requestPermissions(target, PERMISSION_STARTLOCATIONTRACKING, REQUEST_STARTLOCATIONTRACKING);
        }

        @Override
        public void cancel() {
            AppController target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForLocation();
        }
    }

    private static final class AppControllerRequestCameraPermissionRequest implements PermissionRequest {
        private final WeakReference<AppController> weakTarget;

        private AppControllerRequestCameraPermissionRequest(AppController target) {
            this.weakTarget = new WeakReference<AppController>(target);
        }

        @Override
        public void proceed() {
            AppController target = weakTarget.get();
            if (target == null) return;
            // Reuses the camera request code so the answer reaches the camera branch.
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTCAMERA, REQUEST_REQUESTCAMERA);
        }

        @Override
        public void cancel() {
        }
    }
}
