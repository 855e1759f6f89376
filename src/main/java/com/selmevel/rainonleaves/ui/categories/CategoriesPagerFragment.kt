/*
 * Shows one pager page per category with a dots indicator and reports the chosen category's name
 * and density-specific background to a dashboard callback. onViewCreated fills the shared
 * categories list from the Room cache (local tab, or online tab without network) or from
 * Firestore. The online path loads categories, then runs one wallpaper query per category, and
 * only after the last query finishes calls showPager. showPager builds the adapter from
 * categories, so the list must be filled before it runs. Page selections and visibility changes
 * then re-send the title and background through notifyCategorySelected.
 */
package com.selmevel.rainonleaves.ui.categories

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.afollestad.viewpagerdots.DotsIndicator
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.selmevel.rainonleaves.R
import com.selmevel.rainonleaves.broadcast.CategoryNames
import com.selmevel.rainonleaves.broadcast.DensityManager
import com.selmevel.rainonleaves.broadcast.DensityManager.Companion.DensityBucket
import com.selmevel.rainonleaves.broadcast.NetworkUtils
import com.selmevel.rainonleaves.data.types.ContentType
import com.selmevel.rainonleaves.callbacks.DashboardTitleCallbacks
import com.selmevel.rainonleaves.database.EntityModels.Categories
import com.selmevel.rainonleaves.database.EntityModels.Wallpapers
import com.selmevel.rainonleaves.database.RoomDatabase.RoomDbHelper
import com.selmevel.rainonleaves.preferences.PreferencesInitializer
import com.selmevel.rainonleaves.preferences.SubscriptionPrefs
import com.selmevel.rainonleaves.ui.tabs.TabPagerAdapter
import com.selmevel.rainonleaves.ui.dashboard.DashboardActivity
import com.selmevel.rainonleaves.ui.dashboard.pager.ContentSource
import com.selmevel.rainonleaves.ui.sounds.soundCategories.CategoryFragment

/**
 * Acts as its own ViewPager listener, so selections reach onPageSelected once registerPageListener
 * has attached it.
 */
class CategoriesPagerFragment(private val dashboardCallback:DashboardTitleCallbacks? = null, source: ContentSource = ContentSource.LOCAL) : Fragment(),
    ViewPager.OnPageChangeListener {

    // The system recreates the fragment through the no-argument constructor and gives the saved
    // arguments back, so the tab type lives there and the callback falls back to the activity.
    init { arguments = Bundle().apply { putSerializable("tabType", source) } }
    /**
     * Read from the arguments on every access rather than stored, so the value survives
     * recreation; the cast expects a ContentSource under that key.
     */
    private val tabType get() = requireArguments().getSerializable("tabType") as ContentSource
    /**
     * Prefers the constructor callback; when that is null, the hosting activity is used if it
     * implements the interface, otherwise title updates are skipped.
     */
    private val categoryCallback get() = dashboardCallback ?: activity as? DashboardTitleCallbacks

    /**
     * Index of the last selected page, re-announced when the visibility hint changes; starts at
     * the first page.
     */
    private var selectedPage = 0
    /**
     * Written only by updateBackgroundUrl, and keeps its previous value when the density bucket is
     * none of the four handled ones.
     */
    private var backgroundImageUrl:String?=null
    /**
     * Counts selections modulo six: after five selections it holds 5, and the sixth resets it to
     * 0.
     */
    private var pageChangeCount = 0

    private val roomDbHelper by lazy { RoomDbHelper.getDatabase() }
    private val firestoreInstance by lazy { FirebaseFirestore.getInstance() }
    /**
     * Computed once per fragment, while updateBackgroundUrl detects the density again on each
     * call.
     */
    private val screenDensity by lazy { DensityManager.detectDensity(context) }
    private val preferencesInitializer by lazy { PreferencesInitializer(requireActivity()) }
    private val subscriptionPrefs by lazy { SubscriptionPrefs(requireActivity()) }

    /**
     * Page index equals list index, because setupPager adds one page per entry in order and the
     * page callbacks index this list by position.
     */
    val categories = ArrayList<Categories>()
    /**
     * Holds only documents of the wallpaper content type, and is emptied at the start of each
     * load.
     */
    private val wallpapers = ArrayList<Wallpapers>()

    /**
     * Starts one query per category at once and uses the shared counter to tell when every one of
     * them has completed.
     */
    private fun loadWallpapers() {
        wallpapers.clear()
        // number of category queries that finished, successfully or not
        var count = 0
        // With no categories no query runs, so the pager is shown from here.
        if (categories.isEmpty()) showPager()
        for (category in categories) {
            // Each query filters on the category's id and sorts by position ascending, so
            // wallpapers keep that order within a category while categories may finish in any
            // order.
            firestoreInstance.collection("Wallpapers")
                .whereEqualTo("categoryId", category.categoryId)
                .orderBy("position", Query.Direction.ASCENDING).get()
                .addOnFailureListener { e ->
                    context?.let { Toast.makeText(it, e.localizedMessage, Toast.LENGTH_SHORT).show() }
                    Log.i("onFail", e.message!!)
                }.addOnCompleteListener { tasks ->
                    if (tasks.isSuccessful) {
                        for (snapshot in tasks.result!!) {
                            val wallpaper: Wallpapers = snapshot.toObject(Wallpapers::class.java)
                            // Documents whose status is not the boolean true, including ones with
                            // no status field, are skipped.
                            if (snapshot["status"] == true) {
                                wallpaper.wallpapersId = snapshot.id
                                wallpaper.type = snapshot["type"].toString()
                                // Only the URL field for the device's bucket is copied from the
                                // snapshot; any other bucket copies none of the four.
                                when (screenDensity) {
                                    DensityBucket.hdpi -> {
                                        wallpaper.wallpaperUrlhdpi =
                                            snapshot["wallpaperUrlhdpi"].toString()
                                    }
                                    DensityBucket.xhdpi -> {
                                        wallpaper.wallpaperUrlxhdpi =
                                            snapshot["wallpaperUrlxhdpi"].toString()
                                    }
                                    DensityBucket.xxhdpi -> {
                                        wallpaper.wallpaperUrlxxhdpi =
                                            snapshot["wallpaperUrlxxhdpi"].toString()
                                    }
                                    DensityBucket.xxxhdpi -> {
                                        wallpaper.wallpaperUrlxxxhdpi =
                                            snapshot["wallpaperUrlxxxhdpi"].toString()
                                    }
                                    else -> {}
                                }
                                if (wallpaper.type == ContentType.WALLPAPER.name) {

                                    this.wallpapers.add(wallpaper)
                                    roomDbHelper.wallpaperDao.insertWallpapers(this.wallpapers)

                                }

                            }
                        }
                    }
                    // Failed queries are counted too, so one failed category query still lets the
                    // last one show the pager.
                    count++
                    // isComplete always holds inside a complete listener; the count check is what
                    // delays showPager until the last query.
                    if (tasks.isComplete && count == categories.size) {
                        showPager()

                    }
                }
        }
    }


    /**
     * Picks the background field for the current density bucket; position must be a valid index
     * into categories or the lookup throws.
     */
    private fun updateBackgroundUrl(position: Int) {
        val densityBucket = DensityManager.detectDensity(activity)

        when (densityBucket) {
            DensityManager.Companion.DensityBucket.hdpi -> {
                backgroundImageUrl =
                    categories[position].background_image_hdpi
            }
            DensityManager.Companion.DensityBucket.xhdpi -> {
                backgroundImageUrl =
                    categories[position].background_image_xhdpi
            }
            DensityManager.Companion.DensityBucket.xxhdpi -> {
                backgroundImageUrl =
                    categories[position].background_image_xxhdpi
            }
            DensityManager.Companion.DensityBucket.xxxhdpi -> {
                backgroundImageUrl =
                    categories[position].background_image_xxxhdpi
            }
            else -> {}
        }
    }

    /**
     * Sends the third argument as false, whereas setupPager's local-tab call uses the two-argument
     * form.
     */
    private fun notifyCategorySelected(position: Int) {
        updateBackgroundUrl(position)
        categoryCallback?.updateDashboardTitleAndBackground(
            categories[position].name,
            backgroundImageUrl, false
        )
    }

    /**
     * Fetches categories, keeps those with status true and caches each in Room, then always
     * continues to loadWallpapers; after a failure the list stays empty and loadWallpapers shows
     * the pager at once.
     */
    private fun loadCategories() {

        firestoreInstance

            .collection(CategoryNames.categoriesFolder).whereEqualTo("package", "com.relaxsoul.oceansounds")
            .get().addOnFailureListener { e ->
                context?.let { Toast.makeText(it, e.localizedMessage, Toast.LENGTH_SHORT).show() }

                Log.i("onFail", e.localizedMessage)
            }

            .addOnCompleteListener { tasks ->
                if (tasks.isSuccessful) {
                    for (snapshot in tasks.result!!) {
                        val category: Categories = snapshot.toObject(Categories::class.java)
                        if (snapshot["status"] == true) {
                            // The document id becomes the category id that loadWallpapers later
                            // filters wallpapers by.
                            category.categoryId = snapshot.id
                            this.categories.add(category)
                            roomDbHelper.categoryDao.insertCategory(category)
                        }
                    }
                }
                loadWallpapers()
            }
    }

    override fun onPageScrollStateChanged(state: Int) {}
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Stores the position so setUserVisibleHint can re-announce it later, then pushes the new
     * title and background.
     */
    override fun onPageSelected(position: Int) {
        pageChangeCount = pageChangeCount + 1
        if (pageChangeCount == 6) {
            pageChangeCount = 0
        }

        selectedPage = position
        notifyCategorySelected(position)

    }

    /**
     * Called from onViewCreated; with no view present it does nothing.
     */
    fun registerPageListener() {
        view?.findViewById<ViewPager?>(R.id.viewPager_categoriesFragment_categoriesPager)
            ?.addOnPageChangeListener(this)
    }



    /**
     * Exposes the same lazily created instance that the queries here use.
     */
    val firestore: FirebaseFirestore
        get() = firestoreInstance

    /**
     * Views are revealed before the pager is built. setupPager reads categories[0], so an empty
     * list throws there and is only logged by the catch below. A load that answers after the view
     * is gone shows nothing.
     */
    fun showPager() {
        if (view == null) return

          requireView().findViewById<ProgressBar>(R.id.imgProgress).visibility=View.GONE
        requireView().findViewById<ViewGroup>(R.id.viewPager_categoriesFragment_categoriesPager).visibility=View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.tabLayout_categoriesFragment_tabDotsIndicator).visibility=View.VISIBLE
        try {

            // The pager gets its adapter in setupPager before the dots indicator is attached to
            // it.
            setupPager(requireView().findViewById(R.id.viewPager_categoriesFragment_categoriesPager))

            requireView().findViewById<DotsIndicator>(R.id.tabLayout_categoriesFragment_tabDotsIndicator)
                .attachViewPager(requireView().findViewById(R.id.viewPager_categoriesFragment_categoriesPager))
        } catch (e: Exception) {
            Log.e("PagerFragment", e.message!!)
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(com.relaxsoul.oceansounds.R.layout.fragment_dashboard_pager, container, false)
    }

    override fun setUserVisibleHint(userVisibleHint: Boolean) {
        super.setUserVisibleHint(userVisibleHint)
        // Re-announces the current page's title and background whenever the hint changes, the
        // fragment is not hidden and its categories are loaded.
        if (!super.isHidden() && categories.isNotEmpty()) {
            notifyCategorySelected(selectedPage)

        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()

        categories.clear()
        // The local tab reads categories cached under the localCategory key and shows them at
        // once; the online tab hides the pager behind the progress bar until data arrives.
        when(tabType) {
            ContentSource.LOCAL ->{
                this.categories.addAll(roomDbHelper.categoryDao.getCategoriesByKey("localCategory")!!)
                showPager()
            }

            ContentSource.ONLINE ->{
                requireView().findViewById<ProgressBar>(R.id.imgProgress).visibility=View.VISIBLE
                requireView().findViewById<ViewGroup>(R.id.viewPager_categoriesFragment_categoriesPager).visibility=View.GONE
                requireView().findViewById<LinearLayout>(R.id.tabLayout_categoriesFragment_tabDotsIndicator).visibility=View.GONE
                if (NetworkUtils.isConnected(requireActivity())) {
                    loadCategories()
                }
                else
                {
                    // Without a connection the online tab falls back to cached categories through
                    // a different DAO query with the same key.
                    this.categories.addAll(roomDbHelper.categoryDao.findCachedCategories("localCategory")!!)
                    showPager()
                }
            }

        }

        // In the cached paths the pager is already built by now; in the online path the listener
        // is attached first and the adapter arrives later.
        registerPageListener()
    }

    private fun setupPager(pager: ViewPager) {
        // Uses childFragmentManager so the page fragments belong to this fragment.
        val adapter = TabPagerAdapter(childFragmentManager)
        for (category in categories) {
            // Each page receives its category and the tab type as serializable arguments.
            val fragment = CategoryFragment.newInstance(Bundle().apply {
                putSerializable("category", category)
                putSerializable("tabType", tabType)
            })
            adapter.addFragment(
                fragment, category.name,
                category.background_image_xxhdpi

            )
        }

        // Sets backgroundImageUrl for the first page, although the calls below pass the first
        // category's xxhdpi image or title directly.
        updateBackgroundUrl(0)
        // The local tab reports the title and xxhdpi background to the callback; the online tab
        // only sets the activity's title, and an activity of another type makes the cast throw,
        // which showPager's catch logs.
        if(tabType == ContentSource.LOCAL) {
            categoryCallback?.updateDashboardTitleAndBackground(
                this.categories[0].name,
                this.categories[0].background_image_xxhdpi
            )
        }else{
            (activity as DashboardActivity?)?.soundCategoryTitle = this.categories[0].name
            (activity as DashboardActivity?)?.setDefaultToolbarTitle(this.categories[0].name)

        }
        pager.adapter = adapter
        // Keeps every category page alive: with 5 categories the limit is 5, so swiping never
        // destroys a page.
        pager.offscreenPageLimit = this.categories.size


    }

    private fun initViews() {
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


}
