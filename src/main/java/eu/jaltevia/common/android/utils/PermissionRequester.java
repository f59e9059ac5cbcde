/*
 * Lets the Unity side check, explain and request two runtime permissions chosen by an int code,
 * answering through UnitySendMessage to a fixed game object. Rationale checks and requests go
 * through headless fragments added to the activity, since a fragment can call
 * shouldShowRequestPermissionRationale and receives onRequestPermissionsResult. Each fragment
 * reads its inputs from its arguments, sends one message and removes itself. Request codes come
 * from a static counter shared by grantPermission and goToSettings, so each request gets a new
 * code.
 */
package eu.jaltevia.common.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionRequester {

    /**
     * Sent as the body of the PermissionResponse message.
     */
    private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";

    private static final String TAG = PermissionRequester.class.getSimpleName();

    private static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "Jaltevia.Util.PermissionRequester";
    private static final String UNITY_PERSMISSION_REQUEST_CALLBACK_METHOD_NAME = "PermissionResponse";
    private static final String UNITY_PERSMISSION_ASKED_BEFORE_CALLBACK_METHOD_NAME = "ShouldShowContextResponse";

    // Argument keys of the fragments below.
    private static final String PERMISSION_CODE = "permissionCode";
    private static final String PERMISSION = "permission";
    private static final String REQUEST_CODE = "requestCode";

    private static PermissionRequester instance = new PermissionRequester();
    public static PermissionRequester getInstance() { return instance; }

    /**
     * Static and never reset, so it keeps increasing for the life of the process.
     */
    private static int PermissionRequestCode = 0;

    /**
     * The answer comes later, from AskedBeforeFragment.onStart, as "true" or "false" to
     * ShouldShowContextResponse.
     */
    public void permissionAskedBefore(Activity currentActivity, final int permissionCode) {
        final FragmentManager fragmentManager = currentActivity.getFragmentManager();
        Fragment fragment = new AskedBeforeFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(PERMISSION_CODE, permissionCode);
        fragment.setArguments(arguments);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Container id 0 adds the fragment without a view; it serves only for its callbacks.
        transaction.add(0, fragment);
        transaction.commit();
    }

    /**
     * Public and static, as are the other fragments here, so that the system can create it again
     * when the activity is recreated; what it needs is in its arguments.
     */
    public static class AskedBeforeFragment extends Fragment {
        @Override
        public void onStart() {
            super.onStart();
            try {
                // An unknown code throws here and lands in the catch below, which answers "false".
                String permission = instance.getPermissionStringFromEnumInt(getArguments().getInt(PERMISSION_CODE));
                // Below Android M there is no rationale to show.
                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME,
                        UNITY_PERSMISSION_ASKED_BEFORE_CALLBACK_METHOD_NAME,
                        String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(permission)));
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.remove(this);
                transaction.commit();
            } catch (Exception error) {
                Log.w(TAG, String.format("Unable to request permission: %s", error.getMessage()));
                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_PERSMISSION_ASKED_BEFORE_CALLBACK_METHOD_NAME, String.valueOf(false));
                // The fragment is removed on the failure path too, so it does not stay in the
                // activity.
                getFragmentManager().beginTransaction().remove(this).commit();
            }
        }
    }

    public void goToSettings(Activity currentActivity)
    {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", currentActivity.getPackageName(), null);
        i.setData(uri);
        // Uses and advances the shared counter, so the next permission request gets a different
        // code.
        currentActivity.startActivityForResult(i, PermissionRequestCode++);
    }

    /**
     * Maps 0 to READ_PHONE_STATE and 1 to WRITE_EXTERNAL_STORAGE; any other code throws, and every
     * caller here catches it.
     */
    private String getPermissionStringFromEnumInt(int permissionEnum) throws Exception
    {
        String permission;
        switch(permissionEnum)
        {
            case 0:
                permission = Manifest.permission.READ_PHONE_STATE;
                break;
            case 1:
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            default:
                Log.e(TAG, "Error. Unknown permissionEnum " + permissionEnum);
                throw new Exception(String.format("Error. Unknown permissionEnum %d", permissionEnum));
        }

        return permission;
    }

    public void grantPermission(Activity currentActivity, final int permissionCode)
    {
        try
        {
            final String permission = getPermissionStringFromEnumInt(permissionCode);
            // Below Android M permissions are granted at install, so success is reported at once
            // without asking.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_PERSMISSION_REQUEST_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
            }
            else
            {
                // Taken before the check, so the counter advances even when the permission is
                // already held.
                final int PERMISSIONS_REQUEST_CODE = PermissionRequestCode++;

                // Already granted: answer right away without showing the system dialog.
                if (currentActivity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
                {
                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_PERSMISSION_REQUEST_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
                }
                else
                {

                    final FragmentManager fragmentManager = currentActivity.getFragmentManager();

                    Fragment fragment = new RequestFragment();
                    Bundle arguments = new Bundle();
                    arguments.putString(PERMISSION, permission);
                    // The fragment compares this code in its result callback so it reacts only to
                    // its own request.
                    arguments.putInt(REQUEST_CODE, PERMISSIONS_REQUEST_CODE);
                    fragment.setArguments(arguments);

                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(0, fragment);
                    transaction.commit();
                }
            }
        }
        catch (Exception error)
        {
            Log.w(TAG, String.format("Unable to request permission: %s", error.getMessage()));
            // An unknown permission code ends up here and is reported as denied.
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_PERSMISSION_REQUEST_CALLBACK_METHOD_NAME, PERMISSION_DENIED);
        }
    }

    public static class RequestFragment extends Fragment
    {
        @Override
        public void onStart()
        {
            super.onStart();
            // The request is made in onStart, once the fragment is attached and can receive the
            // result.
            requestPermissions(new String[] { getArguments().getString(PERMISSION) }, getArguments().getInt(REQUEST_CODE));
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        {
            if (requestCode == getArguments().getInt(REQUEST_CODE))
            {
                String message = PERMISSION_DENIED;
                // An empty grantResults array, as when the request is cancelled, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    message = PERMISSION_GRANTED;
                }
                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_PERSMISSION_REQUEST_CALLBACK_METHOD_NAME, message);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.remove(this);
                transaction.commit();
            }
        }
    }

    /**
     * Synchronous check; false both for an unknown code and for a permission that is not held.
     */
    public boolean isPermissionGranted(Activity currentActivity, int permissionCode)
    {
        boolean result = false;
        try
        {
            String permission = getPermissionStringFromEnumInt(permissionCode);
            if(currentActivity.checkCallingOrSelfPermission(permission) ==  PackageManager.PERMISSION_GRANTED)
                result = true;
        }
        catch (Exception error)
        {
            Log.w(TAG, String.format("Unable to check permission: %s", error.getMessage()));
        }

        return result;
    }
}
