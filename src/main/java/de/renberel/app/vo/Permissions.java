/*
 * Resolves a semicolon-separated list of permission names through PackageManager and sorts their
 * display labels into two maps from group label to permission labels. Dangerous permissions, and
 * any name that cannot be resolved, go to the warning map. Normal permissions go to the other map,
 * and signature-level ones are dropped. Each map is created only when its first entry arrives, so
 * a null map means that category is empty, which the has* methods test. LinkedHashMap keeps groups
 * in the order they were first seen.
 */
package de.renberel.app.vo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.util.Log;

import de.renberel.appcenter.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Permissions implements Serializable {

    private static final long serialVersionUID = 1L;
    private LinkedHashMap<String, ArrayList<String>> warnPermissionGroups;
    private LinkedHashMap<String, ArrayList<String>> otherPermissionGroups;

    /**
     * A null permissions string leaves both maps null. split drops trailing empty pieces, so
     * "a;b;" yields two names.
     */
    public Permissions(final String permissions, final Context context) {
        super();
        if (permissions != null) {
            PackageManager pm = context.getPackageManager();
            String permissionName;
            String permissionGroupName;
            String permissionDesc;
            int protectionLevel;
            for (String name : permissions.split(";")) {
                try {
                    PermissionInfo pi = pm.getPermissionInfo(name, 0);
                    try {
                        // If the group cannot be resolved, the raw group name stands in as the
                        // group label.
                        PermissionGroupInfo pgi = pm.getPermissionGroupInfo(pi.group, 0);
                        Log.d("AppVO", "pi.group = " + pi.group + " ==> pgi = " + pgi + "; pgi.name = " + pgi.name + "; pgi.localiedName = "
                                + pgi.loadLabel(pm));
                        permissionGroupName = pgi.loadLabel(pm).toString();
                    }
                    catch (PackageManager.NameNotFoundException e) {
                        permissionGroupName = pi.group;
                        Log.d("AppVO", "pi.group = " + pi.group + " ==> group not found");
                    }
                    permissionName = pi.loadLabel(pm).toString();
                    // The mask strips flag bits above the base level, so a permission with extra
                    // flags still matches the base constants compared below.
                    protectionLevel = pi.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
                    Log.d("AppVO", "name = " + name + " ==> pi = " + pi + "; pi.group = " + pi.group + "; permissionName = " + permissionName + "; protectionLevel = " + protectionLevel);
                }
                catch (PackageManager.NameNotFoundException e) {
                    // An unresolvable name is labelled with its raw string and filed as dangerous
                    // under the unknown-group label, so it lands in the warning map.
                    permissionGroupName = context.getResources().getString(R.string.installApp_unknownPermissionsGroup);
                    permissionName = name; // don't know original perm name -> display just the value
                    // don't know original protection level -> just set 1 (dangerous)
                    protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
                    Log.d("AppVO", "name = " + name + " ==> pi.label = " + permissionName + "; protectionLevel = " + protectionLevel);
                }
                // Signature and signature-or-system permissions go into neither map, so an input
                // containing only such permissions leaves both maps null.
                if (protectionLevel == PermissionInfo.PROTECTION_SIGNATURE || protectionLevel == PermissionInfo.PROTECTION_SIGNATURE_OR_SYSTEM) {
                    // don't display anywhere
                    continue;
                }
                LinkedHashMap<String, ArrayList<String>> permissionGroups;
                // Only PROTECTION_NORMAL goes to the other map. Dangerous, and any base level not
                // handled above, goes to the warning map.
                if (protectionLevel == PermissionInfo.PROTECTION_NORMAL) {
                    // display under additional permissions
                    if (otherPermissionGroups == null) {
                        otherPermissionGroups = new LinkedHashMap<String, ArrayList<String>>();
                    }
                    permissionGroups = otherPermissionGroups;
                }
                else {
                    // display warning (PROTECTION_DANGEROUS / unknown)
                    if (warnPermissionGroups == null) {
                        warnPermissionGroups = new LinkedHashMap<String, ArrayList<String>>();
                    }
                    permissionGroups = warnPermissionGroups;
                }
                // Permissions sharing a group label share one list. Repeated names in the input
                // are added again, because the list is not checked for duplicates.
                ArrayList<String> permissionList = permissionGroups.get(permissionGroupName);
                if (permissionList == null) {
                    permissionList = new ArrayList<String>();
                    permissionGroups.put(permissionGroupName, permissionList);
                }
                permissionList.add(permissionName);
            }
        }
    }

    /**
     * True once at least one permission has been put in the warning map.
     */
    public boolean hasWarnOrUnknownPermissions() {
        return warnPermissionGroups != null;
    }

    /**
     * Returns the internal map itself, or null when no permission fell into that category.
     */
    public LinkedHashMap<String, ArrayList<String>> getWarnPermissionGroups() {
        return warnPermissionGroups;
    }

    public boolean hasOtherPermissions() {
        return otherPermissionGroups != null;
    }

    public LinkedHashMap<String, ArrayList<String>> getOtherPermissionGroups() {
        return otherPermissionGroups;
    }
}
