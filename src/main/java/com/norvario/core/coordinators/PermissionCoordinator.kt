/*
 * Turns the app's numeric permission codes into Android permission names and asks for them through
 * ActivityCompat.
 */
package com.norvario.core.coordinators

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat

/** Asks for the permissions behind the app's request codes. */
class PermissionCoordinator(private val activity: Activity) {
    /**
     * An unlisted code throws IllegalArgumentException, so every code passed in must be one of
     * these four.
     */
    private fun permission(code: Int) = when (code) {
        41 -> Manifest.permission.ACCESS_FINE_LOCATION
        42 -> Manifest.permission.ACCESS_COARSE_LOCATION
        61 -> Manifest.permission.POST_NOTIFICATIONS
        37 -> Manifest.permission.CAMERA
        else -> throw IllegalArgumentException("Unknown permission code $code")
    }

    /**
     * All codes go into one prompt with the first code as the request code, so the result arrives
     * under codes[0]. At least one code is required.
     */
    fun requestPermissions(vararg codes: Int) =
        ActivityCompat.requestPermissions(activity, codes.map(::permission).toTypedArray(), codes[0])

    /** Whether the permission is granted; asks for it when it is not. */
    fun requestPermissionWithForce(code: Int): Boolean {
        // The returned value is the state before any prompt: code 37 not yet granted returns false
        // and starts the prompt.
        val granted = ActivityCompat.checkSelfPermission(activity, permission(code)) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            requestPermissions(code)
        }
        return granted
    }
}
