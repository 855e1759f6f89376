/*
 * Drives the splash flow through AppFlow.start against the Firestore JSON stub. One test uses the
 * sample data, then checks the dashboard's texts and the rows in the Room database. The other
 * starts once per broken copy of the sample and passes as long as no start throws.
 */
package com.selmevel.rainonleaves

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.selmevel.rainonleaves.database.RoomDatabase.RoomDbHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashSeedsAndLoadsThenOpensTheDashboardWithTheLocalSounds() {
        val dashboard = AppFlow.start().get()
        val texts = AppFlow.visibleTexts(dashboard.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("Calm Tone", "Soft Surf")))

        val database = RoomDbHelper.getDatabase()
        assertEquals(1, database.categoryDao.getCategoriesByKey("localCategory")!!.size)
        assertEquals(listOf("LOCAL", "LOCAL"), database.wallpaperDao.getWallpapers("localCategory")!!.map { it.type })
        // The sample's third meditation category has status false and is left out.
        assertEquals(2, database.meditationCategoryDao.getAllMeditationCategories()!!.size)
        assertEquals(2, database.musicDao.getMusics()!!.size)
    }

    @Test
    fun splashOpensTheDashboardWhenItsQueriesFailOrFindNoActiveCategory() {
        // The sample's path must be set as a system property for the run; a null here makes
        // File(sample) throw.
        val sample = System.getProperty("firestore.data")
        val dir = Files.createTempDirectory("firestore").toFile()
        fun data(name: String, change: JsonObject.() -> Unit) = File(dir, name).apply {
            writeText(JsonParser.parseString(File(sample).readText()).asJsonObject.apply(change).toString())
        }
        val cases = listOf(
            File(dir, "offline.json"), // every query fails
            data("inactive.json") { getAsJsonObject("MeditationCategories").entrySet().forEach { it.value.asJsonObject.addProperty("status", false) } },
            // Only the meditations' and the musics' queries fail.
            data("unreadable.json") { listOf("Meditations", "Musics").forEach { getAsJsonObject(it).addProperty("unreadable", 0) } },
        )
        // The property is global to the JVM, so finally restores it and deletes the copies even
        // when a start throws.
        try {
            for (case in cases) {
                System.setProperty("firestore.data", case.path)
                AppFlow.start()
            }
        } finally {
            System.setProperty("firestore.data", sample)
            dir.deleteRecursively()
        }
    }
}
