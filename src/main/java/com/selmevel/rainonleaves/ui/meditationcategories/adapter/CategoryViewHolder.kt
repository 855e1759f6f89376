/*
 * Fills one meditation-category cell. bind stores the item, then loads its image with Glide and
 * writes its name and duration into the cell's text views. Both helpers read the stored category,
 * so it must be assigned before they run, which bind does in that order.
 */
package com.selmevel.rainonleaves.ui.meditationcategories.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.selmevel.rainonleaves.database.EntityModels.Meditation_Categories
import com.selmevel.rainonleaves.database.EntityModels.imagePerDPI
import com.relaxsoul.oceansounds.R

class CategoryViewHolder(view: View): RecyclerView.ViewHolder(view) {

    /**
     * Starts as an empty entity so the helpers always have a value to read, but it is only
     * meaningful after bind.
     */
    private var category: Meditation_Categories = Meditation_Categories()

    private fun bindTexts() {
        val title = itemView.findViewById(R.id.txvMeditationName) as TextView
        title.text = category.name

        val time = itemView.findViewById(R.id.txvMeditationTime) as TextView
        // Appends a fixed mins suffix to the string form of the category's time.
        time.text = category.time.toString() + " mins"
    }


        fun bind(categoryItem: Meditation_Categories) {
            category = categoryItem
            loadImage()
            bindTexts()
        }


        private fun loadImage() {
            // Using the image reference returned by imagePerDPI as the signature keys Glide's
            // cache to that value, so a changed reference fetches a new image instead of reusing a
            // cached one.
            val requestOptions = RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
                .signature(
                    ObjectKey(category.imagePerDPI(itemView.context))
                )

            // The same placeholder color shows while loading and stays if the load fails.
            Glide.with(itemView.context)
                .load(category.imagePerDPI(itemView.context))
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(requestOptions)
                .placeholder(R.color.wallpaperPlaceHolder)
                .error(R.color.wallpaperPlaceHolder)
                .into(itemView.findViewById<ImageView>(R.id.imgMeditationWallpaper))
        }

}
