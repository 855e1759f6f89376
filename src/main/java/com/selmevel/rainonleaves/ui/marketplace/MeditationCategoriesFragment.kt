/*
 * Shows meditation categories in a two-column grid. onCreateView inflates the layout.
 * onViewCreated reloads every category from the Room DAO into the fragment's list and then calls
 * setupRecyclerView. That method attaches an adapter and grid layout only when the RecyclerView
 * has none, and passes the loaded list to the adapter. The adapter getter looks the adapter up
 * again from the view on each access, so every step depends on the view being created and the
 * adapter being set first.
 */
package com.selmevel.rainonleaves.ui.marketplace

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.selmevel.rainonleaves.database.EntityModels.Meditation_Categories
import com.selmevel.rainonleaves.database.RoomDatabase.RoomDbHelper
import com.selmevel.rainonleaves.ui.meditationcategories.adapter.MeditationCategoriesAdapter
import com.relaxsoul.oceansounds.R

class MeditationCategoriesFragment: Fragment() {

    companion object Factory{
        fun create(): MeditationCategoriesFragment{
            return MeditationCategoriesFragment()
        }
    }

    private val categories: ArrayList<Meditation_Categories> = ArrayList()

    /**
     * Looks up the RecyclerView's current adapter on every access, so it throws unless the view
     * exists and an adapter is already assigned; setupRecyclerView reads it only after assigning
     * one.
     */
    private val categoriesAdapter: MeditationCategoriesAdapter
        get() {
            val recyclerView =
                requireView().findViewById(R.id.recyclerView_meditationCategories) as androidx.recyclerview.widget.RecyclerView
            return recyclerView.adapter as MeditationCategoriesAdapter
        }

    private val dbHelper: RoomDbHelper by lazy { RoomDbHelper.getDatabase() }

    private fun setupRecyclerView() {
        val view = requireView().findViewById (R.id.recyclerView_meditationCategories) as androidx.recyclerview.widget.RecyclerView
        // Creating the adapter, the grid and the first data push all happen only while the
        // RecyclerView has no adapter; a RecyclerView that already has one is left as it is.
        val notLoadedYet = view.adapter == null

        if (notLoadedYet) {
            val categoriesAdapter = MeditationCategoriesAdapter()
            requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView_meditationCategories).adapter =
                categoriesAdapter
            requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView_meditationCategories).layoutManager =
                GridLayoutManager(requireContext(), 2)

            // Reads the adapter back through the getter; the adapter copies these items into its
            // own list rather than keeping this one.
            this.categoriesAdapter.updateCategories(categories)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_meditation_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clearing first stops a recreated view from appending the same categories a second time.
        categories.clear()
        categories.addAll(dbHelper!!.meditationCategoryDao.getAllMeditationCategories()!!)
        setupRecyclerView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
