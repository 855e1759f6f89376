// Stand-in for me.cytelix's ad module, which no registry serves here: an activity's ad set-up.
package me.cytelix.module.ad

import android.app.Activity

interface AdTrait {
    fun initAdTrait(activity: Activity)
}
