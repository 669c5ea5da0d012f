/*
 * Picks the getPackageInfo overload by SDK level, so callers pass plain int flags on every
 * version.
 */
package compat

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

/** getPackageInfo with the flag type of API 33 and later. */
fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // The int flags are widened to long for PackageInfoFlags.
        getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        @Suppress("DEPRECATION")
        getPackageInfo(packageName, flags)
    }
