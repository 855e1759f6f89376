// Stand-in for me.cytelix's TraitActivity, which no registry serves here: an AppCompatActivity that
// calls setup() once onCreate has run and hands each activity result to handleActivityResult.
package me.cytelix.core

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class TraitActivity : AppCompatActivity() {

    abstract fun setup()

    abstract fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setup()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handleActivityResult(requestCode, resultCode, data)
    }
}
