/*
 * Exposes the application context through a companion field set in onCreate; it reads null until
 * onCreate has run.
 */
package com.selmevel.rainonleaves

import android.app.Application
import android.content.Context

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }

    companion object {
        var appContext: Context? = null
            private set
    }
}
