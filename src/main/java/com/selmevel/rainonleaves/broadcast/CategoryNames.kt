/*
 * Holds fixed folder-name strings for music and meditation content, shared through a companion
 * object.
 */
package com.selmevel.rainonleaves.broadcast

class CategoryNames {

    companion object {
        val  categoriesFolder = "Categories"
        val  musicsFolder = "Musics"
        val  meditationCategoriesFolder = "MeditationCategories"
        val  meditationsFolder = "Meditations"
    }
}
