/*
 * Turns a parsed camera status into at most one audience event label and stops the shared camera
 * server when the external camera is off or another vendor is set. The base class calls
 * getCameraURL and getParser to fetch and decode the camera's status, and generateEvents to
 * classify it. Camera IP and vendor are read from the shared store each time they are needed.
 */
package com.evbetia.player.app.event.camera.sony

import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.event.camera.HTTPAudienceProvider
import com.evbetia.player.app.event.camera.IAudienceRresultParser
import com.evbetia.player.app.event.camera.ICameraStatus
import com.evbetia.player.util.Pair
import org.koin.java.KoinJavaComponent
import kotlin.Lazy

class SonyAudienceProvider : HTTPAudienceProvider() {

    /**
     * Resolved through Koin on first use, so run only looks the controller up when it has to stop
     * it.
     */
    private val cameraServerController: Lazy<ICameraServerController> =
        KoinJavaComponent.inject(ICameraServerController::class.java)
    private val SONY_ADULT_FEMALE = "sony-adult-female"
    private val SONY_ADULT_MALE = "sony-adult-male"
    private val SONY_ADULT_FEMALE_GROUP = "sony-adult-female-group"
    private val SONY_ADULT_MALE_GROUP = "sony-adult-male-group"
    private val SONY_ADULT_MIXED_GROUP = "sony-adult-mixed-group"

    override fun getCameraURL(): String {
            // The URL is rebuilt from the store on every call, so a changed camera IP takes effect
            // at once.
            val cameraIP: String = AppContext.getInstance().sharedStore.getExternalCameraIP()
            return "http://$cameraIP/"
        }

    /**
     * The cast fails if the status is not a SonyCameraStatus, so this provider must be paired with
     * SonyParser.
     */
    override fun generateEvents(status: ICameraStatus): List<String> {
        val sonyCameraStatus = status as SonyCameraStatus
        val result: MutableList<Pair<String, Int>> = ArrayList()
        // Negative counts are clamped to zero before presence and viewers are summed, so presence
        // 1 with viewers -1 counts as one male, not zero.
        val adultMales: Int = Math.max(0, sonyCameraStatus.presenceAdultMales) +
                Math.max(0, sonyCameraStatus.viewersAdultMales)
        val adultFeMales: Int = Math.max(0, sonyCameraStatus.presenceAdultFemales) +
                Math.max(0, sonyCameraStatus.viewersAdultFemales)
        val audienceCount = adultMales + adultFeMales
        // if we see at least one person, presence or viewer
        if (audienceCount >= 1) {
            // The branches are tried in order and at most one matches: males 2 and females 1 gives
            // mixed with count 3; males 0 and females 3 gives female group; males 1 and females 0
            // gives male.
            if (adultMales == 1 && adultFeMales == 0) {
                // male
                result.add(Pair(SONY_ADULT_MALE, adultMales))
            } else if (adultFeMales == 1 && adultMales == 0) {
                // female
                result.add(Pair(SONY_ADULT_FEMALE, adultFeMales))
            } else if (adultMales > 0 && adultFeMales > 0) {
                // mixed group
                result.add(Pair(SONY_ADULT_MIXED_GROUP, audienceCount))
            } else if (adultFeMales >= 2) {
                // female group
                result.add(Pair(SONY_ADULT_FEMALE_GROUP, adultFeMales))
            } else if (adultMales >= 2) {
                // male group
                result.add(Pair(SONY_ADULT_MALE_GROUP, adultMales))
            }
        }

        // sort desc
        val valueComparator: Comparator<Pair<String, Int>?> =
            Comparator { p1: Pair<String, Int>?, p2: Pair<String, Int>? ->
                //noinspection ConstantConditions
                p2!!.second.compareTo(p1!!.second)
            }
        // Only one pair is ever added above, so the sort and tie loop give an empty list or a
        // single label; with more pairs they would keep every label tied at the highest count.
        result.sortWith(valueComparator)
        val resultList: MutableList<String> = ArrayList()
        if (!result.isEmpty()) {
            val maxFound = result.get(0).second
            for (i in result.indices) {
                if (result.get(i).second >= maxFound) {
                    resultList.add(result.get(i).first)
                } else {
                    break
                }
            }
        }
        return resultList
    }

    override fun getParser(): IAudienceRresultParser {
            return SonyParser()
        }

    /**
     * Acts only to stop: it never starts the server, and does nothing when the camera is on and
     * the vendor is Sony.
     */
    override fun run() {
        // Stop the dedicated Sony camera server when the camera is off or not a Sony one
        val store = AppContext.getInstance().sharedStore
        val cameraOn = store.isUseExternalCamera()
        val isSony = VENDOR.equals(store.getCameraVendor(), ignoreCase = true)
        if (!cameraOn || !isSony) {
            try {
                AppContext.logger()
                    .info(TAG, "Camera OFF or non-Sony vendor; stopping camera server if running")
                if (cameraServerController.value.isRunning()) {
                    cameraServerController.value.stop()
                    AppContext.logger().info(TAG, "Stopped dedicated Sony camera server")
                }
            } catch (t: Throwable) {
                // Any failure while checking or stopping is logged and swallowed, so run never
                // throws.
                AppContext.logger().warn(TAG, "Lifecycle error", t)
            }
        }
    }

    companion object {
        /**
         * Compared ignoring case against the stored vendor, here and in SonyCameraManager.
         */
        const val VENDOR: String = "Sony"
        private const val TAG = "SonyAudienceProvider"
    }
}
