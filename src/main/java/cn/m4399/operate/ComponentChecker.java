/*
 * Answers manifest and asset questions about an installed package. Each query asks PackageManager
 * for one kind of component through packageInfo, which turns an unknown package into an empty
 * PackageInfo whose arrays are null, so every method treats "not found" like "declares nothing".
 * The missing* methods start from the wanted names and strike out what is declared, so the result
 * keeps the caller's order. Assets are probed by opening and closing each one through AppContext's
 * context, which must be available before missingAssets runs.
 */
package cn.m4399.operate;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads what the app declares in its manifest and assets, for SdkLinter.
 */
class ComponentChecker {
    /**
     * Appended to the package name, so for package a.b the provider's authority must equal
     * a.b.operate.FileProvider exactly.
     */
    private static final String FILE_PROVIDER_AUTHORITY = ".operate.FileProvider";

    private static PackageInfo packageInfo(PackageManager pm, String pkg, int flags) {
        try {
            return pm.getPackageInfo(pkg, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return new PackageInfo();
        }
    }

    static boolean hasFileProvider(PackageManager pm, String pkg) {
        ProviderInfo[] providers = packageInfo(pm, pkg, PackageManager.GET_PROVIDERS).providers;
        if (providers != null) {
            for (ProviderInfo provider : providers) {
                if ((pkg + FILE_PROVIDER_AUTHORITY).equals(provider.authority)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every activity must handle screen size changes itself, so a window resize does not
     * restart it.
     */
    static boolean checkActivitySizeMode(PackageManager pm, String pkg) {
        ActivityInfo[] activities = packageInfo(pm, pkg, PackageManager.GET_ACTIVITIES).activities;
        if (activities != null) {
            for (ActivityInfo activity : activities) {
                // configChanges is a bit mask; one activity without the CONFIG_SCREEN_SIZE bit
                // fails the whole check, while a package with no activities passes it.
                if ((activity.configChanges & ActivityInfo.CONFIG_SCREEN_SIZE) == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    static List<String> missingActivities(PackageManager pm, String pkg, String[] names) {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and remove on
        // it would throw; remove(Object) drops only the first equal entry, so a name the caller
        // lists twice stays in the result once.
        List<String> missing = new ArrayList<>(Arrays.asList(names));
        ActivityInfo[] activities = packageInfo(pm, pkg, PackageManager.GET_ACTIVITIES).activities;
        if (activities != null) {
            for (ActivityInfo activity : activities) {
                missing.remove(activity.name);
            }
        }
        return missing;
    }

    static List<String> missingServices(PackageManager pm, String pkg, String[] names) {
        List<String> missing = new ArrayList<>(Arrays.asList(names));
        ServiceInfo[] services = packageInfo(pm, pkg, PackageManager.GET_SERVICES).services;
        if (services != null) {
            for (ServiceInfo service : services) {
                missing.remove(service.name);
            }
        }
        return missing;
    }

    static List<String> declaredPermissions(PackageManager pm, String pkg) {
        String[] permissions = packageInfo(pm, pkg, PackageManager.GET_PERMISSIONS).requestedPermissions;
        // The non-null branch returns a fixed-size view over the array, so callers must not add to
        // it or remove from it.
        return permissions == null ? new ArrayList<String>() : Arrays.asList(permissions);
    }

    static List<String> missingAssets(String[] names) {
        List<String> missing = new ArrayList<>();
        for (String name : names) {
            try {
                // Opening the stream proves the asset exists; any IOException, not only a missing
                // file, marks the name as missing.
                InputStream in = AppContext.getContext().getAssets().open(name);
                in.close();
            } catch (IOException e) {
                missing.add(name);
            }
        }
        return missing;
    }
}
