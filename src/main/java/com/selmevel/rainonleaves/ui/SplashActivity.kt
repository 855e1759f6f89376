/*
 * Shows a splash GIF while it loads meditation categories, meditations and musics from Firestore
 * into the Room database and seeds a bundled local category with its wallpapers, then opens
 * DashboardActivity. onCreate starts the Firestore read and the GIF load side by side. The
 * category query, if it keeps any active category, then runs one meditation query per category.
 * Three shared flags, gifFinished, musicsLoaded and meditationsLoaded, are each set when their
 * part ends, and every setter then calls navigateToDashboardWhenReady. That call only moves on
 * once all three are true, so whichever part finishes last opens the dashboard.
 */
package com.selmevel.rainonleaves.ui

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.Query
import com.selmevel.rainonleaves.broadcast.CategoryNames
import com.selmevel.rainonleaves.broadcast.DensityManager
import com.selmevel.rainonleaves.broadcast.DensityManager.Companion.DensityBucket
import com.selmevel.rainonleaves.data.types.ContentType
import com.selmevel.rainonleaves.database.EntityModels.Categories
import com.selmevel.rainonleaves.database.EntityModels.Meditation_Categories
import com.selmevel.rainonleaves.database.EntityModels.Meditations
import com.selmevel.rainonleaves.database.EntityModels.Musics
import com.selmevel.rainonleaves.database.EntityModels.Wallpapers
import com.selmevel.rainonleaves.database.RoomDatabase.RoomDbHelper
import com.selmevel.rainonleaves.download.MediaDownloader
import com.selmevel.rainonleaves.immersive.FullscreenController
import com.selmevel.rainonleaves.ui.dashboard.DashboardActivity
import com.selmevel.rainonleaves.ui.subscription.SubscriptionBilling
import com.relaxsoul.oceansounds.R
import kotlinx.android.synthetic.main.activity_splash.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import helper.background.async.doAsync

class SplashActivity : AppCompatActivity() {


    private val localCategories = ArrayList<Categories>()
    /**
     * Obtained lazily on first use; every remote loader and the local seeding write through this
     * one helper.
     */
    private val database: RoomDbHelper by lazy{RoomDbHelper.getDatabase()}
    private val coroutineScope = CoroutineScope(Job() + Dispatchers.Main)
    private val appSubscription : SubscriptionBilling by lazy{ SubscriptionBilling(this) }
    private val appImmersiveMode : FullscreenController by lazy{FullscreenController(window)}

     /**
      * Assigned inside readFirebaseData before any loader runs; a loader called earlier would
      * throw UninitializedPropertyAccessException.
      */
     lateinit var db: FirebaseFirestore
     lateinit var settings: FirebaseFirestoreSettings
    private val storage: MediaDownloader by lazy{ MediaDownloader(this) }
    /**
     * Computed on first read, which happens in the meditation callbacks; the bucket decides which
     * of the four wallpaper URL fields gets filled.
     */
    private val deviceDpi: DensityBucket  by lazy{DensityManager.detectDensity(this)}
     /**
      * gifFinished is set only by the GIF's animation-end callback, the other two only by
      * Firestore completion listeners; none is ever reset.
      */
     var gifFinished = false
     var musicsLoaded = false
     var meditationsLoaded = false
     /**
      * Filled by the category query, then read by loadMeditationsFromFirestore both to run one
      * query per entry and as the number of completions to wait for.
      */
     var categories = ArrayList<Meditation_Categories>()
    private val meditationList = ArrayList<Meditations>()
    private val wallpaperList = ArrayList<Wallpapers>()
    private val musicList = ArrayList<Musics>()

    /**
     * Queries the meditation categories collection filtered on this app's package. It keeps only
     * documents whose status field is the Boolean true; a missing field or the string "true"
     * compares unequal and is skipped. Each kept category takes its Firestore document id as
     * categoryId and is both added to categories and written to Room.
     */
    private fun loadCategoriesFromFirestore() {
        var hasData = false
        db.collection(CategoryNames.meditationCategoriesFolder).whereEqualTo("package",("com.relaxsoul.oceansounds"))
        .get()
        .addOnFailureListener{
            // On failure this listener and the completion listener both run, so the error is shown
            // and the splash still continues through the completion path.
            Toast.makeText(this@SplashActivity, it.localizedMessage, Toast.LENGTH_SHORT).show()
            Log.i("onFail", it.localizedMessage)
        }
        .addOnCompleteListener { task ->
            if(task.isSuccessful){
                val documents = task.result!!
                if(!documents.isEmpty) {
                    for(i in documents) {
                        val p: Meditation_Categories = i.toObject(Meditation_Categories::class.java)
                        if(i.get("status") == true) {
                            hasData = true
                            p.categoryId = i.id
                            categories.add(p)
                            database.meditationCategoryDao.insertMeditationCategory(p)
                        }
                    }
                }
            }
            // hasData is set inside this same listener, once a category is kept, so the check sees
            // the result of this query only.
            if(hasData) {
                loadMeditationsFromFirestore()
            }else{
                // A failed or empty category result, or one with no active category, has no
                // meditation queries to wait for, so the meditation flag is set here directly.
                meditationsLoaded = true
                navigateToDashboardWhenReady()
            }
        }

    }

    /**
     * Runs one query per kept category, each ordered by position ascending, and counts completions
     * in the local count shared by all the listeners. Task listeners added without an executor run
     * on the main thread, so the increments do not interleave. Example: with three categories,
     * only whichever listener completes third sets the flag, whatever the order.
     */
    private fun loadMeditationsFromFirestore() {
        meditationList.clear()
        var count = 0
        for(meditationCategory in categories) {
            db.collection(CategoryNames.meditationsFolder).whereEqualTo("categoryId", meditationCategory.categoryId)
                    .orderBy("position", Query.Direction.ASCENDING)
                    .get()
                    .addOnFailureListener{
                        Toast.makeText(this@SplashActivity, it.localizedMessage, Toast.LENGTH_SHORT).show()
                        Log.i("onFail", it.localizedMessage)
                    }
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // Cleared on each result, so meditationList holds only the items kept
                            // from this one category's query when it is passed to
                            // insertMeditations.
                            meditationList.clear()
                            val documents = task.result!!
                            for (i in documents) {
                                val p: Meditations = i.toObject(Meditations::class.java)
                                if (i.get("status") == true) {
                                    p.meditationId = i.id
                                    // A string template turns a missing field into the text
                                    // "null", so such a document gets type "null" and fails the
                                    // WALLPAPER check below; a missing wallpaper URL field
                                    // likewise becomes "null".
                                    p.type = "${i.get("type")}"
                                    // Only the wallpaper URL matching this device's density is kept
                                    when (deviceDpi) {
                                        DensityBucket.hdpi -> p.wallpaperUrlhdpi = "${i.get("wallpaperUrlhdpi")}"
                                        DensityBucket.xhdpi -> p.wallpaperUrlxhdpi = "${i.get("wallpaperUrlxhdpi")}"
                                        DensityBucket.xxhdpi -> p.wallpaperUrlxxhdpi = "${i.get("wallpaperUrlxxhdpi")}"
                                        DensityBucket.xxxhdpi -> p.wallpaperUrlxxxhdpi = "${i.get("wallpaperUrlxxxhdpi")}"
                                        else -> {}
                                    }

                                    // Only WALLPAPER items are kept, and after each addition the
                                    // whole list built so far for this category is handed to
                                    // insertMeditations.
                                    if (p.type == ContentType.WALLPAPER.name) {
                                        meditationList.add(p)
                                        database.meditationDao.insertMeditations(meditationList)
                                    }
                                }
                            }
                        }
                        // Incremented outside the success branch; task.isComplete below is always
                        // true inside a completion listener, so count alone decides.
                        count++
                        // Continue once every category's query has completed, failed ones included
                        if (task.isComplete && count == categories.size) {
                            meditationsLoaded = true
                            navigateToDashboardWhenReady()
                        }
                    }
        }
    }

    /**
     * Reads every document in the musics collection with no package filter and keeps those whose
     * status is the Boolean true. Each kept one takes its document id as categoryId and is written
     * to Room as it is found. musicList is rebuilt only on success, so after a failure it keeps
     * its previous content.
     */
    private fun loadMusicsFromFirestore() {
        db.collection(CategoryNames.musicsFolder).get()
                .addOnFailureListener{
                    Toast.makeText(this@SplashActivity, it.localizedMessage, Toast.LENGTH_SHORT).show()
                    Log.i("onFail", it.localizedMessage)
                }.addOnCompleteListener { task ->
                if(task.isSuccessful){
                    musicList.clear()
                    val documents = task.result!!
                    for(i in documents) {
                        val p: Musics = i.toObject(Musics::class.java)
                        if(i.get("status") == true) {
                            p.categoryId = i.id
                            musicList.add(p)
                            database.musicDao.insertMusic(p)
                        }
                    }
                }
                // A failed query leaves the musics as they are but must not hold up the splash.
                musicsLoaded = true
                navigateToDashboardWhenReady()
            }

    }

    /**
     * Loads the bundled splash GIF through Glide without disk caching and shows it in splashGif;
     * the listener below is the only place gifFinished is set.
     */
    private fun loadSplashGif() {
        val gifRequest = Glide.with(this).asGif().load(R.drawable.splash_gif)
        gifRequest.transition(DrawableTransitionOptions.withCrossFade())
        val request = gifRequest.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
        request.listener(object : RequestListener<GifDrawable> {
            override fun onResourceReady(
                    resource: GifDrawable,
                    model: Any?,
                    target: Target<GifDrawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
            ): Boolean {
                // Play the splash animation once and continue when it ends
                resource.setLoopCount(1)
                // Fires after the single loop ends, which completes the GIF's part of the
                // navigation gate.
                resource.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable?) {
                        super.onAnimationEnd(drawable)
                        gifFinished = true
                        navigateToDashboardWhenReady()
                    }
                })
                // Returning false lets Glide go on and set the drawable on the target as usual.
                return false
            }

            override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<GifDrawable>?,
                    isFirstResource: Boolean
            ): Boolean {
                // Returning false leaves the failure to Glide's normal handling on the target.
                return false
            }
        })
        request.into(splashGif)
    }

    /**
     * It is a no-op until every flag is true. finish() removes the splash from the back stack, so
     * Back from the dashboard does not return to it.
     */
    private fun navigateToDashboardWhenReady(){
        if (gifFinished && musicsLoaded && meditationsLoaded){
            startActivity(Intent(this, DashboardActivity::class.java))
            finish()
        }
    }

    /**
     * Inside doAsync it gets the Firestore instance, applies the persistence settings, then starts
     * both remote loads and seeds the local data. The two queries are started one after the other
     * and complete independently.
     */
    private fun readFirebaseData() {
        doAsync {
            db = FirebaseFirestore.getInstance()
            settings = FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .build()
            // Firestore settings must be applied before the instance is used for any query, which
            // is why this comes before the loaders.
            db.firestoreSettings = settings
            loadCategoriesFromFirestore()
            loadMusicsFromFirestore()
            // Local seeding sets none of the three flags, so it does not hold up navigation.
            insertLocalData()
        }

    }

    private fun applyImmersiveMode() {
        appImmersiveMode.enterImmersiveMode()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Initialized before readFirebaseData, whose FirebaseFirestore.getInstance call needs the
        // default app to exist.
        FirebaseApp.initializeApp(this)

        applyImmersiveMode()
        appSubscription.initialize()
        readFirebaseData()
        // Started after the Firestore read so both run side by side; either may finish first.
        loadSplashGif()
    }
    /**
     * Immersive mode is reapplied whenever the window regains focus, for instance after a dialog
     * or a return from another app, since the system can show the bars again while focus is away.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            applyImmersiveMode()
        }
    }

    private fun insertLocalCategory(){
        // The id "localCategory" is the same one every local wallpaper uses as its categoryId; the
        // display name comes from a string resource.
        val localCategory = Categories("localCategory", "", "",resources.getString(R.string.local_category_name),0, "", "", "", "","",true)
        database.categoryDao.insertCategory(localCategory)
    }

    private fun insertLocalWallpapers(){
        // The array is looked up by name at run time, and its length decides how many local
        // wallpapers are built.
        val wallpapers = resources.getStringArray(resources.getIdentifier("local_wallpapers", "array", packageName)).map {
            it.toString()
        }
        for(i in 0 until (wallpapers.size)){
            // Entry i maps to resources numbered i+1: for i = 0 the drawable name is
            // local_wallpaper_1 and the sound is raw/local_sound_1, so the array order must match
            // the file numbering.
            val name = "local_wallpaper_${i+1}"
            resources.getIdentifier(name, "drawable", packageName)
            val title = wallpapers[i]
            val musicUrl = "android.resource://" + packageName + "/raw/local_sound_${i+1}"
            val description = ""
            val position = 0
            // The thumbnail and all four density fields hold the drawable name rather than a
            // remote URL.
            val thumbnailUrl = name
            val wallpaperUrlhdpi = name
            val wallpaperUrlxhdpi = name
            val wallpaperUrlxxhdpi = name
            val wallpaperUrlxxxhdpi = name
            val status = true
            val categoryId = "localCategory"
            val type = ContentType.LOCAL.name
            val wallpaper = Wallpapers(
                    name,
                    categoryId,
                    title,
                    description,
                    "",
                    wallpaperUrlhdpi,
                    wallpaperUrlxhdpi,
                    wallpaperUrlxxhdpi,
                    wallpaperUrlxxxhdpi,
                    musicUrl,
                    thumbnailUrl,
                    type,
                    position.toFloat(),
                    false,
                    false,
                    false,
                    50,
                    false,
                    status
            )
            // Wallpapers are collected here and written to Room together in one call after the
            // loop.
            wallpaperList.add(wallpaper)
        }
        database.wallpaperDao.insertWallpapers(wallpaperList)
    }


        /**
         * Writes the local category first, then the wallpapers that carry its id.
         */
        private fun insertLocalData() {
        insertLocalCategory()
        insertLocalWallpapers()
    }

}
