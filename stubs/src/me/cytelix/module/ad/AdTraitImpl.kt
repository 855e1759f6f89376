// Stand-in for me.cytelix's AdTraitImpl, which no registry serves here: no ad service is built, so
// the set-up does nothing.
package me.cytelix.module.ad

import android.app.Activity

class AdTraitImpl : AdTrait {
    override fun initAdTrait(activity: Activity) {
    }
}
