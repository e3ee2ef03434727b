package com.linkedin.audiencenetwork.core

import android.content.Context
import android.content.pm.PackageManager

/**
 * Tells what the app lets the SDK do.
 */
internal class CapabilitiesHelper(private val appContext: Context) {
    /**
     * @return `true` if the app holds [permission].
     */
    fun isPermissionGranted(permission: String): Boolean? =
        appContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
