/*
 * Turns an array of permission names into a map from each name to a localized description, for use
 * as the body of the rationale dialog. Seven platform permissions get their own string resource;
 * any other name maps to itself. Repeated names collapse into one entry, and a null array or null
 * element throws NullPointerException.
 */
package com.lordavia.userdatacollection.core.permission;

import android.Manifest;
import android.content.Context;

import com.lordavia.userdatacollection.cuebiq.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 包含Android权限的说明。
 */
public class PermissionMessages {

    /**
     * 取得权限的说明。
     *
     * @param context Context
     * @param permissions 权限名数组
     * @return 权限名列表，返回map的key是权限名，value是权限说明。
     */
    public static Map<String, String> describePermissions(Context context, String[] permissions) {
        // Capacity is sized to the array length, an upper bound on the number of distinct keys.
        Map<String, String> map = new HashMap<>(permissions.length);
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                // getText returns a CharSequence, and toString drops any styling so the map holds
                // plain strings.
                map.put(Manifest.permission.READ_PHONE_STATE, context.getText(R.string.udc_desc_read_phone_state).toString());
            } else if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                map.put(Manifest.permission.READ_EXTERNAL_STORAGE, context.getText(R.string.udc_desc_read_external_storage).toString());
            } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                map.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getText(R.string.udc_desc_write_external_storage).toString());
            } else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                map.put(Manifest.permission.ACCESS_FINE_LOCATION, context.getText(R.string.udc_desc_access_fine_location).toString());
            } else if (permission.equals(Manifest.permission.INTERNET)) {
                map.put(Manifest.permission.INTERNET, context.getText(R.string.udc_desc_internet).toString());
            } else if (permission.equals(Manifest.permission.WAKE_LOCK)) {
                map.put(Manifest.permission.WAKE_LOCK, context.getText(R.string.udc_desc_wake_lock).toString());
            } else if (permission.equals(Manifest.permission.ACCESS_NETWORK_STATE)) {
                map.put(Manifest.permission.ACCESS_NETWORK_STATE, context.getText(R.string.udc_desc_access_network_state).toString());
            } else {
                // An unrecognized permission is its own description, so the dialog shows the raw
                // name; a custom permission string, for example, appears verbatim.
                map.put(permissions[i], permissions[i]);
            }
        }
        return map;
    }

}
