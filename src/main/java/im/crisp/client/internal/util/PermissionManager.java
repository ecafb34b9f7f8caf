/*
 * Requests Android runtime permissions for fragments and reports the outcome as a map from each
 * permission to a granted flag. Each fragment must first be registered, which creates a
 * PermissionRequest holding its result launcher. requestPermissions looks that entry up and stores
 * the permissions and callback on it. It then reports at once, starts the system prompt, or shows
 * a rationale dialog. Results reach the callback through the launcher, the dialog's negative
 * button or dispatchPendingResults, and every delivery clears the stored permissions and callback.
 * Every walk over the shared request list holds its lock.
 */
package im.crisp.client.internal.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.ArrayMap;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PermissionManager {
    /**
     * Created lazily on the first getInstance call and never cleared here.
     */
    private static PermissionManager instance;
    /**
     * Holds at most one entry per fragment, because register removes any existing entry first.
     * Iteration locks the list itself, as a synchronized list requires for its iterators.
     */
    private final List<PermissionRequest> requests = Collections.synchronizedList(new ArrayList<>());

    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * Returns false if the package manager cannot find this app's own package. Otherwise it checks
     * the declared permission list by exact string match.
     */
    public boolean hasPermissionInManifest(@NonNull Context context, @NonNull String permission) {
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            return Arrays.asList(packageInfo.requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean hasPermission(@NonNull Context context, @NonNull String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Must be called while the fragment may still register for activity results, because
     * PermissionRequest calls registerForActivityResult in its constructor. AndroidX requires that
     * call before the fragment is started.
     */
    public void register(@NonNull Fragment fragment) {
        unregister(fragment);
        synchronized (requests) {
            requests.add(new PermissionRequest(fragment));
        }
    }

    /**
     * Removes only the first matching entry and then stops. Entries whose fragment has been
     * garbage collected never match, because their reference returns null.
     */
    public void unregister(@NonNull Fragment fragment) {
        synchronized (requests) {
            boolean removed = false;
            Iterator<PermissionRequest> iterator = requests.iterator();
            while (!removed && iterator.hasNext()) {
                PermissionRequest request = iterator.next();
                if (fragment.equals(request.getFragment())) {
                    iterator.remove();
                    removed = true;
                }
            }
        }
    }

    private PermissionRequest findRequest(@NonNull Fragment fragment) {
        PermissionRequest request = null;
        synchronized (requests) {
            Iterator<PermissionRequest> iterator = requests.iterator();
            while (request == null && iterator.hasNext()) {
                PermissionRequest match = iterator.next();
                if (fragment.equals(match.getFragment())) {
                    request = match;
                }
            }
        }
        return request;
    }

    /**
     * Re-checks the current grant state of a request's stored permissions and delivers it, for
     * example after the user returns from the settings screen. Does nothing if no request is
     * pending, which is the case once an earlier delivery has cleared the permissions and
     * callback.
     */
    public void dispatchPendingResults(@NonNull Fragment fragment) {
        PermissionRequest request = findRequest(fragment);
        if (request != null) {
            String[] permissions = request.getPermissions();
            PermissionCallback callback = request.getCallback();
            if (permissions != null && callback != null) {
                FragmentActivity activity = fragment.requireActivity();

                Map<String, Boolean> result = new ArrayMap<>(permissions.length);
                for (String permission : permissions) {
                    result.put(permission, hasPermission(activity, permission));
                }

                request.deliverResults(result);
            }
        }
    }

    /**
     * With no title or message, a case that needs a rationale delivers the current results without
     * a dialog, so the 0 button color is never used.
     */
    public void requestPermissions(@NonNull Fragment fragment, @NonNull String[] permissions, PermissionCallback callback) {
        requestPermissions(fragment, permissions, null, null, 0, callback);
    }

    public void requestPermissions(
            @NonNull Fragment fragment, @NonNull String[] permissions,
            String title, String message, @ColorInt int buttonTextColor,
            PermissionCallback callback
    ) {
        requestPermissions(
                fragment, permissions,
                title, message, buttonTextColor,
                null, null, null,
                callback
        );
    }

    public void requestPermissions(
            @NonNull Fragment fragment, @NonNull String[] permissions,
            String title, String message, @ColorInt int buttonTextColor,
            String positiveButtonText, String negativeButtonText,
            PermissionCallback callback
    ) {
        requestPermissions(
                fragment, permissions,
                title, message, buttonTextColor,
                positiveButtonText, negativeButtonText, null,
                callback
        );
    }

    public void requestPermissions(
            @NonNull Fragment fragment, @NonNull String[] permissions,
            String title, String message, @ColorInt int buttonTextColor,
            PermissionAction permissionAction,
            PermissionCallback callback
    ) {
        requestPermissions(
                fragment, permissions,
                title, message, buttonTextColor,
                null, null, permissionAction,
                callback
        );
    }

    /**
     * Nothing happens if the fragment was never registered. For {CAMERA, RECORD_AUDIO} with only
     * CAMERA granted, result becomes {CAMERA: true, RECORD_AUDIO: false} and needPermissions is
     * true.
     */
    public void requestPermissions(
            @NonNull Fragment fragment, @NonNull String[] permissions,
            String title, String message, @ColorInt int buttonTextColor,
            String positiveButtonText, String negativeButtonText,
            PermissionAction permissionAction,
            PermissionCallback callback
    ) {
        PermissionRequest request = findRequest(fragment);
        if (request != null) {
            // Stored before any branch, so the launcher callback and dispatchPendingResults can
            // later reach this call's permissions and callback.
            request.setPermissions(permissions);
            request.setCallback(callback);

            FragmentActivity activity = fragment.requireActivity();

            boolean needPermissions = false;
            Map<String, Boolean> result = new ArrayMap<>(permissions.length);
            for (String permission : permissions) {
                boolean hasPermission = hasPermission(activity, permission);
                result.put(permission, hasPermission);
                if (!hasPermission) {
                    needPermissions = true;
                }
            }

            if (!needPermissions) {
                request.deliverResults(result);
                return;
            }

            // One permission for which the system recommends an explanation is enough to take the
            // dialog path.
            boolean needRationale = false;
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    needRationale = true;
                    break;
                }
            }

            // Without a rationale, the system prompt is shown and its result map arrives through
            // the launcher registered in PermissionRequest.
            if (!needRationale) {
                request
                        .getLauncher()
                        .launch(permissions);
            } else {
                // When a rationale is needed but there is neither a title nor a message, the
                // current, partly denied results are reported instead of prompting again.
                if (title == null && message == null) {
                    request.deliverResults(result);
                    return;
                }

                if (positiveButtonText == null) {
                    positiveButtonText = activity.getString(DimensionUtils.getStringResourceId(activity, "crisp_permission_button_settings"));
                }
                if (negativeButtonText == null) {
                    negativeButtonText = activity.getString(DimensionUtils.getStringResourceId(activity, "crisp_permission_button_ignore"));
                }
                // When no action is given, the positive button opens the app's settings screen.
                PermissionAction action = permissionAction != null ? permissionAction : PermissionAction.START_SETTINGS;

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setPositiveButton(positiveButtonText, (dialog, which) -> launchSettingsOrRequest(action, activity, request, permissions, dialog, which));
                // The negative button reports the grant state captured before the dialog was
                // shown.
                alertDialogBuilder.setNegativeButton(negativeButtonText, (dialog, which) -> request.deliverResults(result));
                // Not cancelable, so the dialog closes only through one of its two buttons.
                alertDialogBuilder.setCancelable(false);

                AlertDialog dialog = alertDialogBuilder.create();
                dialog.show();

                // Buttons are styled only after show(), because the dialog's button views are
                // available once it is shown.
                MaterialButton positiveButton = (MaterialButton) dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setTextColor(buttonTextColor);
                ColorUtils.setRippleColor(positiveButton, buttonTextColor);
                MaterialButton negativeButton = (MaterialButton) dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setTextColor(buttonTextColor);
                ColorUtils.setRippleColor(negativeButton, buttonTextColor);
            }
        }
    }

    /**
     * START_SETTINGS only opens the system app details screen and delivers nothing, so the
     * permissions and callback stay stored for dispatchPendingResults. Any other action launches
     * the system permission prompt again.
     */
    private static void launchSettingsOrRequest(
            @NonNull PermissionAction permissionAction, @NonNull Activity activity,
            PermissionRequest request, String[] permissions,
            DialogInterface dialogInterface, int which
    ) {
        if (permissionAction == PermissionAction.START_SETTINGS) {
            Intent settingsIntent = new Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())
            );
            activity.startActivity(settingsIntent);
        } else {
            request
                    .getLauncher()
                    .launch(permissions);
        }
    }

    public enum PermissionAction {
        START_SETTINGS, LAUNCH_PERMISSION
    }

    public interface PermissionCallback {
        void onResult(Map<String, Boolean> permissions);
    }

    public static final class PermissionRequest {
        /**
         * Weak, so a registered entry does not keep a destroyed fragment alive.
         */
        private final WeakReference<Fragment> fragmentRef;
        private final ActivityResultLauncher<String[]> launcher;
        private String[] permissions;
        /**
         * Also weak: if the caller keeps no strong reference to the callback, it can be collected
         * and its results are then dropped silently.
         */
        private WeakReference<PermissionCallback> callbackRef;

        private PermissionRequest(@NonNull Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
            // The system prompt's map of permissions to granted flags goes straight to
            // deliverResults.
            launcher = fragment.registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    results -> deliverResults(results)
            );
        }

        private Fragment getFragment() {
            return fragmentRef.get();
        }

        private ActivityResultLauncher<String[]> getLauncher() {
            return launcher;
        }

        private String[] getPermissions() {
            return permissions;
        }

        private void setPermissions(String[] permissions) {
            this.permissions = permissions;
        }

        private PermissionCallback getCallback() {
            return callbackRef != null ? callbackRef.get() : null;
        }

        private void setCallback(PermissionCallback callback) {
            callbackRef = new WeakReference<>(callback);
        }

        /**
         * Clears the permissions and callback after notifying, so each request delivers at most
         * once and a later dispatchPendingResults finds nothing pending.
         */
        private void deliverResults(final Map<String, Boolean> results) {
            PermissionCallback callback = getCallback();
            if (callback != null) {
                callback.onResult(results);
            }

            setPermissions(null);
            setCallback(null);
        }
    }
}
