// Stand-in for Play services' GoogleApiAvailability and ConnectionResult: Play services count as there
// when their package, com.google.android.gms, is installed on the device.
package com.google.android.gms.common

import android.content.Context
import android.content.pm.PackageManager

object ConnectionResult {
    const val SUCCESS = 0
    const val SERVICE_MISSING = 1
}

class GoogleApiAvailability private constructor() {

    /**
     * Checks only that the package is present; Play services also reports disabled or outdated
     * installs.
     */
    fun isGooglePlayServicesAvailable(context: Context): Int =
        try {
            context.packageManager.getPackageInfo("com.google.android.gms", 0)
            ConnectionResult.SUCCESS
        } catch (e: PackageManager.NameNotFoundException) {
            ConnectionResult.SERVICE_MISSING
        }

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance() = instance
    }
}
