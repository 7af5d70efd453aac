package com.q1.sdk.internal.permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.q1.sdk.callback.IQ1PermissionCallback;

/**
 * Asks for one runtime permission through a fragment without a view, so the system's answer comes
 * back here and not to the game's activity. A denial is recorded in the activity's preferences
 * until removeRecord.
 */
public class PermissionHelper {
    private static final String RECORDS = "q1_permission_records";
    private static final PermissionHelper INSTANCE = new PermissionHelper();

    public static PermissionHelper getInstance() {
        return INSTANCE;
    }

    public void request(Activity activity, String permission, IQ1PermissionCallback callback) {
        if (activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted(permission);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permission = permission;
        fragment.callback = callback;
        FragmentManager manager = activity.getFragmentManager();
        manager.beginTransaction().add(fragment, RECORDS).commit();
        manager.executePendingTransactions();
        fragment.requestPermissions(new String[]{permission}, 1);
    }

    public boolean hasRecord(Activity activity, String permission) {
        return records(activity).getBoolean(permission, false);
    }

    public void removeRecord(Activity activity, String permission) {
        records(activity).edit().remove(permission).apply();
    }

    private static SharedPreferences records(Activity activity) {
        return activity.getSharedPreferences(RECORDS, Context.MODE_PRIVATE);
    }

    /**
     * Holds one request and removes itself once answered. An interrupted request (no results)
     * counts as a denial.
     */
    public static class RequestFragment extends Fragment {
        private String permission;
        private IQ1PermissionCallback callback;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (!granted) records(getActivity()).edit().putBoolean(permission, true).apply();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (granted) callback.onGranted(permission);
            else callback.onDenied(permission);
        }
    }
}
