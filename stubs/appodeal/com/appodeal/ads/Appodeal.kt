// Stand-in for the ad SDK: the members that the app calls. Banners show nothing; a rewarded video
// "loads" a second after it is cached and, when shown, plays out at once on the main thread as a real one would end.
package com.appodeal.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper

object Appodeal {
    private const val REWARDED_VIDEO = 128
    private var callbacks: RewardedVideoCallbacks? = null
    @Volatile private var loaded = false

    fun setBannerViewId(id: Int) {}

    fun onResume(activity: Activity, adTypes: Int) {}

    fun setRewardedVideoCallbacks(callbacks: RewardedVideoCallbacks) { this.callbacks = callbacks }

    fun cache(activity: Activity, adTypes: Int) {
        if (adTypes != REWARDED_VIDEO) return
        Handler(Looper.getMainLooper()).postDelayed({
            loaded = true
            callbacks?.onRewardedVideoLoaded(false)
        }, 1000)
    }

    fun isLoaded(adTypes: Int) = adTypes == REWARDED_VIDEO && loaded

    fun canShow(adTypes: Int) = isLoaded(adTypes)

    fun show(activity: Activity, adTypes: Int) {
        if (!isLoaded(adTypes)) return
        loaded = false
        Handler(Looper.getMainLooper()).post {
            callbacks?.onRewardedVideoShown()
            callbacks?.onRewardedVideoFinished(1.0, "")
            callbacks?.onRewardedVideoClosed(true)
        }
    }
}
