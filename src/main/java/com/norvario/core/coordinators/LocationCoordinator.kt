/*
 * Gives features the device's last known fix without starting any location updates.
 */
package com.norvario.core.coordinators

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

/** Reads the device's location for the features that use it. */
class LocationCoordinator(private val context: Context) {
    /** The last known location, or null when location is not permitted or not known. */
    fun getLocation(): Location? {
        // Either fine or coarse permission is enough. With neither, null comes back without asking
        // the LocationManager.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val manager = context.getSystemService(LocationManager::class.java)
        // The GPS provider's last fix is preferred; the network provider's is used only when GPS
        // has none, and null comes back when neither has one.
        return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
    }
}
