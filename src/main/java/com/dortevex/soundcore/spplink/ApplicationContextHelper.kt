package com.dortevex.soundcore.spplink

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * 持有 Application，并记录最近一个 resume 的 Activity。
 * The accessors of [application] are renamed so that they do not clash with [getApplication] on the JVM.
 */
object ApplicationContextHelper {

    private var topActivity: WeakReference<Activity>? = null

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {
            topActivity = WeakReference(activity)
        }
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {
            if (topActivity?.get() === activity) topActivity = null
        }
    }

    @get:JvmName("application")
    @set:JvmName("application")
    var application: Application? = null
        set(value) {
            if (field === value) return
            field?.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
            field = value
            value?.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        }

    fun getApplication(): Application? = application

    fun getTopActivity(): Activity? = topActivity?.get()
}
