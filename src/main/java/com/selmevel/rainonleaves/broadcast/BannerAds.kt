/*
 * Thin extension functions that let either a Fragment or an AppCompatActivity show or dismiss the
 * shared Yodo1Mas banner through the SDK's singleton instance.
 */
package com.selmevel.rainonleaves.broadcast

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.yodo1.mas.Yodo1Mas

fun Fragment.showBannerAd(activity: Activity, x: Int, y: Int, z: Int): Unit {
    // The three integers are passed through unchanged to the SDK.
    Yodo1Mas.getInstance().showBannerAd(activity, x, y, z)
}

fun AppCompatActivity.showBannerAd(activity: Activity, x: Int, y: Int, z: Int): Unit {
    Yodo1Mas.getInstance().showBannerAd(activity, x, y, z)
}

fun Fragment.dismissBannerAd(activity: Activity): Unit {
    Yodo1Mas.getInstance().dismissBannerAd(true)
}

fun AppCompatActivity.dismissBannerAd(activity: Activity): Unit {
    Yodo1Mas.getInstance().dismissBannerAd(true)
}
