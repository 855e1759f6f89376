/*
 * Feeds category cells to a RecyclerView from the adapter's own list. onCreateViewHolder inflates
 * the cell layout. onBindViewHolder attaches a click handler and binds the item. updateCategories
 * replaces the list and refreshes every row.
 */
package com.selmevel.rainonleaves.ui.meditationcategories.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.selmevel.rainonleaves.database.EntityModels.Meditation_Categories
import com.selmevel.rainonleaves.ui.meditations.meditations.MeditationCourseActivity
import com.relaxsoul.oceansounds.R

class MeditationCategoriesAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<CategoryViewHolder>() {

    private var categoryList = ArrayList<Meditation_Categories>()

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {

        val category = categoryList[position]

        // The listener captures this position's category. A tap starts the course screen for a
        // result, with request code 1 and the category under the meditationCategoryItem key. The
        // cell's context must be an AppCompatActivity for the cast to succeed.
        holder.itemView.findViewById<androidx.constraintlayout.widget.ConstraintLayout>(R.id.meditationCategory).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(holder.itemView.context, MeditationCourseActivity::class.java)
                    intent.putExtra("meditationCategoryItem", category)
                    (holder.itemView.context as AppCompatActivity).startActivityForResult(intent, 1)
                }
            }
        )
        holder.bind(category)
    }

    override fun getItemCount(): Int {
        return categoryList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.template_meditation_category_adapter, parent, false)

            return CategoryViewHolder(view)
    }

    /**
     * Copies the given items, so later changes to the caller's list reach the adapter only through
     * another call; notifyDataSetChanged then redraws all rows.
     */
    fun updateCategories(categories: ArrayList<Meditation_Categories>) {
            categoryList.clear()
            categoryList.addAll(categories)

        notifyDataSetChanged()
    }
}
