/*
 * Static helpers grouped in a companion object: HTML parsing, exception building, hex and
 * byte-order conversion, drawable rendering, the BLE broadcast filter, gif loading, version
 * strings and installed-package checks. No method keeps state, so each can be called on its own in
 * any order. getUserPresentableAppVersionName reads getAppVersionName and trims it, and
 * isYouTubeInstalled builds on isPackageInstalled. loadGif posts its work to the UI thread; the
 * rest run on the caller's thread.
 */
package com.fendebex.pulse.utilities

import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.WindowManager

import androidx.fragment.app.FragmentActivity

import com.felipecsl.gifimageview.library.GifImageView
import com.obroro.ss.commons.util.SbLog

import java.io.IOException

class Utils {
    companion object {
        @JvmStatic
        fun fromHtml(html: String): Spanned {
            // On API 24 and later the overload with flags is needed, and legacy mode parses the
            // way the one-argument overload does, so the output is the same on every API level.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
            } else {
                Html.fromHtml(html)
            }
        }

        @JvmStatic
        fun throwClassCastException(activity: Activity?, concatString: String) {
            throw ClassCastException("${activity?.localClassName ?: "Activity "}$concatString")
        }

        @JvmStatic
        fun throwClassCastException(source: String?, concatString: String) {
            throw ClassCastException("${source ?: "Source "}$concatString")
        }

        /**
         * Each byte becomes two uppercase hex digits plus a space, so the result ends with a
         * space; a negative byte is formatted as unsigned, e.g. [0x0A, -1] gives "0A FF ". Null
         * gives an empty string.
         */
        fun byteArrayToHex(bytes: ByteArray?): String {
            if (bytes == null) {
                return ""
            }
            val sb = StringBuilder()
            for (b in bytes)
                sb.append(String.format("%02X ", b))
            return sb.toString()
        }

        /**
         * Reads two hex digits per byte, high nibble first: "0AFF" gives [10, -1]. The length must
         * be even, because s[i + 1] is read on every step.
         */
        fun hexStringToByteArray(s: String): ByteArray {
            val len = s.length
            val data = ByteArray(len / 2)
            var i = 0
            while (i < len) {
                data[i / 2] =
                    ((Character.digit(s[i], 16) shl 4) + Character.digit(s[i + 1], 16)).toByte()
                i += 2
            }
            return data
        }

        /**
         * Converts drawables to image
         */
        fun drawableToBitmap(drawable: Drawable): Bitmap {
            // A BitmapDrawable already holds a bitmap, which is returned directly without drawing.
            if (drawable is BitmapDrawable) {
                return drawable.bitmap
            }

            // Other drawables are rendered at their intrinsic size; createBitmap rejects zero or
            // negative sizes, so a drawable with no intrinsic size throws here.
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            // The bounds must cover the whole canvas, or the drawable draws within whatever bounds
            // it had before.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)

            return bitmap
        }

        /**
         * Intent filter for the BLE GATT, adapter and bonding broadcasts
         */
        fun makeGattUpdateIntentFilter(): IntentFilter {

            // Meant for registering a receiver; it mixes the app's own com.example actions with
            // system Bluetooth adapter and device actions, and a receiver registered with it gets
            // any of them.
            return IntentFilter().apply {
                addAction("com.example.bluetooth.le.ACTION_OTA_STATUS")
                addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
                addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTING")
                addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
                addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED_CAROUSEL")
                addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED_OTA")
                addAction("com.example.bluetooth.le.ACTION_GATT_CONNECT_OTA")
                addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED_OTA")
                addAction("android.bluetooth.adapter.action.STATE_CHANGED")
                addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
                addAction("com.example.bluetooth.le.ACTION_GATT_SERVICE_DISCOVERY_UNSUCCESSFUL")
                addAction("android.bluetooth.device.action.ACL_DISCONNECTED")
                addAction("com.example.bluetooth.le.ACTION_GATT_CHARACTERISTIC_ERROR")
                addAction("android.bluetooth.device.action.ACTION_WRITE_SUCCESS")
                addAction("android.bluetooth.device.action.ACTION_WRITE_FAILED")

                // Pairings Broadcast
                addAction("android.bluetooth.device.action.PAIRING_REQUEST")
                addAction("android.bluetooth.device.action.BOND_STATE_CHANGED")
                addAction("android.bluetooth.device.extra.BOND_STATE")
                addAction("android.bluetooth.device.action.ACTION_WRITE_COMPLETED")
            }
        }

        /**
         * Loads gif from assets folder and scales it to the screen width of the device
         */
        fun loadGif(
            activity: FragmentActivity,
            gifName: String,
            gifView: GifImageView,
            wm: WindowManager,
        ) {
            // All reading and view work runs on the UI thread, so this can be called from a
            // background thread.
            activity.runOnUiThread {
                try {
                    val inputStream = activity.assets.open(gifName)
                    // The buffer is sized by available() and filled by a single read call before
                    // the bytes go to the view.
                    val bytes = ByteArray(inputStream.available())
                    inputStream.read(bytes)
                    inputStream.close()

                    gifView.setFramesDisplayDuration(10)
                    gifView.setBytes(bytes)
                    gifView.startAnimation()
                    // getSize reports the display size in pixels, and its x value becomes the view
                    // width.
                    val display = wm.defaultDisplay
                    val point = Point()
                    display.getSize(point)
                    val width = point.x
                    // Scales the view to the screen width while keeping the aspect ratio. The
                    // ratio is computed in Double: for a width of 1080 and a
                    // 500x300 gif, 1080 / 500 = 2.16, so the height becomes about 648.
                    val proportion = width.toDouble() / gifView.gifWidth
                    val heightImageView = gifView.gifHeight.toDouble()
                    val paramsView = gifView.layoutParams
                    paramsView.width = width
                    paramsView.height = (heightImageView * proportion).toInt()
                } catch (e: IOException) {
                    // A missing or unreadable asset is logged to the cloud, and the view keeps its
                    // previous content and size.
                    SbLog.logToCloud(e)
                }
            }
        }

        /**
         * Flip Big Endian to Little Endian
         */
        fun getMSB(string: String): String {
            // Reverses the order of two-character groups, which swaps the byte order of a hex
            // string: "A1B2C3" gives "C3B2A1". The length must be even; an odd length makes the
            // last step call substring(-1, 1), which throws.
            val temp = StringBuilder()
            var charIndex = string.length
            while (charIndex > 0) {
                val substring = string.substring(charIndex - 2, charIndex)
                temp.append(substring)
                charIndex -= 2
            }
            return temp.toString()
        }

        /**
         * Both the version code and the version name are literals, so a release must change them
         * here.
         */
        fun getAppVersionCode(): Int {
            return 103
        }

        fun getAppVersionName(): String {
            return "2024.11.13"
        }

        /**
         * Drops everything from the first dash onward: "1.2-beta" gives "1.2", a name without a
         * dash comes back unchanged, and null stays null.
         */
        fun getAppVersionNameWithNumbersOnly(appVersionName: String?): String? {
            if (appVersionName == null) {
                return appVersionName
            }

            if (appVersionName.contains("-")) {
                return appVersionName.substring(0, appVersionName.indexOf("-"))
            }

            return appVersionName
        }

        fun getUserPresentableAppVersionName(): String {

            val onlyYearMonthAndDayVersion = Utils.getAppVersionName()

            var appVersionMajorOnly = onlyYearMonthAndDayVersion

            var type: String? = null
            if (onlyYearMonthAndDayVersion.contains("-")) {
                val indexOfDash = onlyYearMonthAndDayVersion.indexOf("-")
                // type keeps the dash itself, so "3.0-beta" gives type "-beta" and a major part of
                // "3.0".
                type =
                    onlyYearMonthAndDayVersion.substring(indexOfDash, onlyYearMonthAndDayVersion.length)
                appVersionMajorOnly =
                    onlyYearMonthAndDayVersion.substring(0, onlyYearMonthAndDayVersion.indexOf("-"))
            }

            // Any ".0" in the major part cuts it at the first dot, so "3.0" becomes "3" and
            // "2.1.0" becomes "2"; the example above ends as "3 -beta".
            if (appVersionMajorOnly.contains(".0")) {
                appVersionMajorOnly = appVersionMajorOnly.substring(0, appVersionMajorOnly.indexOf("."))
            }

            if (type == null) {
                return appVersionMajorOnly
            } else {
                return "$appVersionMajorOnly $type"
            }
        }

        fun isPackageInstalled(packageName: String, context: Context): Boolean {
            return try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed;
                // each such miss is logged to the cloud and reported as false.
                val pm: PackageManager = context.packageManager
                pm.getPackageInfo(packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                SbLog.logToCloud(e)
                false
            }
        }

        fun isYouTubeInstalled(context: Context): Boolean {
            // Checks three package names in order and stops at the first one that is installed, so
            // up to two misses get logged along the way.
            return isPackageInstalled(
                "com.google.android.youtube",
                context
            ) || isPackageInstalled(
                "com.google.android.youtube.tv",
                context
            ) || isPackageInstalled("com.google.android.youtube.googletv", context)
        }

        @JvmStatic
        fun openYouTubeVideoWithApiOrBrowser(videoId: String, activity: Activity) {
        }
    }
}
