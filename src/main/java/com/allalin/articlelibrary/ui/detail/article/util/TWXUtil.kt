/*
 * Android helpers for the article detail screen. One sets an activity's requested orientation from
 * the display's current rotation and a portrait flag. The other reports whether the active network
 * runs over cellular or Wi-Fi.
 */
package com.allalin.articlelibrary.ui.detail.article.util

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.view.Display
import android.view.Surface
import android.view.WindowManager
import kotlin.jvm.JvmStatic

object TWXUtil {
	@JvmStatic
	fun lockRotation(detailPageActivity: Activity, isPortrait: Boolean) {
		// From API 30 the activity's own display is used, and the !! throws if the activity has
		// none; older versions read the window manager's deprecated default display.
		val display: Display
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			display = detailPageActivity.display!!
		} else {
			@Suppress("DEPRECATION")
			val windowManager = detailPageActivity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
			@Suppress("DEPRECATION")
			display = windowManager.defaultDisplay
		}
		var rotation = display.rotation
		// A separate copy of the reading, so the second check below still tests the display's
		// rotation after the first block has remapped rotation.
		val rawRotation = display.rotation
		if (rawRotation == Surface.ROTATION_0 || rawRotation == Surface.ROTATION_180) {
			// natural rotation is portrait
			if (isPortrait) {
				// Example: rotation 0 with isPortrait true becomes 270, which requests
				// SCREEN_ORIENTATION_PORTRAIT below; 180 becomes 90, which requests reverse
				// landscape.
				rotation = if (rotation == Surface.ROTATION_0) {
					Surface.ROTATION_270
				} else {
					Surface.ROTATION_90
				}
			}
		}
		if (rawRotation == Surface.ROTATION_90 || rawRotation == Surface.ROTATION_270) {
			// natural rotation is landscape
			if (!isPortrait) {
				// Rotation 90 with isPortrait false becomes 0, and 270 becomes 180; when neither
				// remap applies, the current rotation is mapped as it is.
				rotation = if (rotation == Surface.ROTATION_90) {
					Surface.ROTATION_0
				} else {
					Surface.ROTATION_180
				}
			}
		}
		if (rotation == Surface.ROTATION_0) {
			detailPageActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
		} else if (Surface.ROTATION_270 == rotation) {
			detailPageActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		} else if (Surface.ROTATION_90 == rotation) {
			detailPageActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
		} else if (Surface.ROTATION_180 == rotation) {
			detailPageActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
		}
	}

	// return whether network connection is present or not
	@JvmStatic
	fun hasNetworkConnection(c: Context): Boolean {
		val connManager = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		val network = connManager.activeNetwork
		return if (network != null) {
			val networkCapabilities = connManager.getNetworkCapabilities(network)
			// A network that has only some other transport, such as Ethernet, yields false, and so
			// does one whose capabilities are null.
			networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
		} else {
			false
		}
	}
}
