package com.selmevel.rainonleaves

import com.selmevel.rainonleaves.database.RoomDatabase.RoomDbHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashSeedsAndLoadsThenOpensTheDashboardWithTheLocalSounds() {
        val dashboard = AppFlow.start().get()
        val texts = AppFlow.visibleTexts(dashboard.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("Calm Tone", "Soft Surf")))

        val database = RoomDbHelper.getDatabase()
        assertEquals(1, database.wallpaperDao.getCategoriesByKey("localCategory")!!.size)
        assertEquals(listOf("LOCAL", "LOCAL"), database.categoryDao.getWallpapers("localCategory")!!.map { it.type })
        // The sample's third meditation category has status false and is left out.
        assertEquals(2, database.musicDao.getAllMeditationCategories()!!.size)
        assertEquals(2, database.meditationCategoryDao.getMusics()!!.size)
    }
}
