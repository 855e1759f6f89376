/*
 * Downloads audio from Firebase Storage into the app's private files folder, and for wallpapers
 * and meditations a cover image as well. It records the local paths on the entity, saves the
 * entity through the Room DAOs and reports the outcome with local broadcasts. Each download method
 * first stores its item, and for wallpapers and music the list position, in fields. The
 * asynchronous listeners read those fields later, so a second call made before the first finishes
 * changes what the earlier listeners save and report. updateLocalPaths links files already on disk
 * without any network access, using the same "<id>.ogg" naming that getDownloadFile produces.
 */
package com.selmevel.rainonleaves.download

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.util.Log
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.selmevel.rainonleaves.database.EntityModels.Meditations
import com.selmevel.rainonleaves.database.EntityModels.Musics
import com.selmevel.rainonleaves.database.EntityModels.Wallpapers
import com.selmevel.rainonleaves.database.EntityModels.imagePerDPI
import com.selmevel.rainonleaves.database.RoomDatabase.RoomDbHelper
import com.selmevel.rainonleaves.broadcast.MeditationDownloadKeys
import com.selmevel.rainonleaves.broadcast.MeditationKeys

import java.io.File

/**
 * The one Context serves file paths, toasts and broadcasts, and every field below is shared by all
 * download calls on the same instance.
 */
class MediaDownloader(val context: Context) {

    private val storage = FirebaseStorage.getInstance()
    /**
     * The storage references and audioFile are reassigned on every download call, so they only
     * describe the most recent request.
     */
    private lateinit var audioStorageRef: StorageReference
    private lateinit var wallpaperStorageRef: StorageReference
    private lateinit var audioFile: File

    /**
     * These image file fields are public and are overwritten by each wallpaper or meditation
     * download.
     */
    lateinit var wallpaperLocalFile: File
    lateinit var imageFile: File

    private val contextWrapper = ContextWrapper(context)
    /**
     * This is the same directory that getDownloadFile("audio", ...) creates, and updateLocalPaths
     * checks it for existing files.
     */
    private val audioFolder = File(contextWrapper.filesDir, "audio")

    lateinit var musics: Musics

    lateinit var sound: Wallpapers
    lateinit var meditation: Meditations
    /**
     * Set to true by any successful audio download or matched local file, and set back to false
     * only when the audio folder is missing.
     */
    var downloaded = false

    /**
     * Stays -1 until a wallpaper or music download is called, and is echoed in their broadcasts so
     * a receiver can locate the list row.
     */
    var position: Int = -1
        private set

    fun downloadWallpaper(soundItem: Wallpapers, position: Int) {

        sound = soundItem


        this.position = position

        // When the URL is null or empty the method does nothing, and no broadcast is sent.
        if (sound.soundUrlOgg != null && sound.soundUrlOgg != "") {

            // Download only when no local copy is stored yet
            if (sound.localPathSound == "") {

                audioStorageRef = storage.getReferenceFromUrl(sound.soundUrlOgg)

                // If imagePerDPI returns an empty string, the hdpi URL is used instead.
                wallpaperStorageRef = storage.getReferenceFromUrl(sound.imagePerDPI(context).ifEmpty { sound.wallpaperUrlhdpi })

                // For an id such as "w12", this resolves to filesDir/audio/w12.ogg.
                audioFile = getDownloadFile("audio", sound.wallpapersId, "ogg")

                wallpaperLocalFile = getDownloadFile("image", sound.wallpapersId, "jpg")

                // The audio and image tasks start together with no ordering between them. Each
                // success listener inserts the row again, so the later one writes whichever paths
                // the entity holds by then.
                val downloadTask = audioStorageRef.getFile(audioFile)

                downloadTask.addOnSuccessListener {
                    downloaded = true
                    // Rebuilt from the current sound field, which gives the same path as before
                    // unless another call has replaced sound in the meantime.
                    audioFile = getDownloadFile("audio", sound.wallpapersId, "ogg")

                    sound.localPathSound = audioFile.toString()

                    RoomDbHelper.getDatabase().wallpaperDao.insertWallpaper(sound)

                    // Receivers get the state "downloaded", the wallpaper entity itself and the
                    // stored position.
                    val intent = Intent("soundDownloadComplete")
                    intent.putExtra("soundDownloadState", "downloaded")
                    intent.putExtra("wallpaper", sound)
                    intent.putExtra("position", this.position)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

                }
                downloadTask.addOnProgressListener {
                    Log.i("checkSound", "${sound.name} - ${it.bytesTransferred.toDouble()}")
                }
                downloadTask.addOnFailureListener {

                    val intent = Intent("soundDownloadComplete")
                    // The failure state value carries a trailing space, and receivers comparing
                    // the string must match it exactly.
                    intent.putExtra("soundDownloadState", "downloadFailed ")
                    intent.putExtra("wallpaper", sound)
                    intent.putExtra("position", this.position)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

                    Toast.makeText(context, "Something went wrong. Please try again later", Toast.LENGTH_SHORT).show()
                    Log.i("checkFail", it.localizedMessage.toString())


                }
                // The image task has no failure listener, so a failed image download leaves
                // localPathWallpaper unchanged and sends no broadcast.
                val downloadTaskForImage = wallpaperStorageRef.getFile(wallpaperLocalFile)
                downloadTaskForImage.addOnSuccessListener {
                    imageFile = getDownloadFile("image", sound.wallpapersId, "jpg")
                    // The path is set on the parameter, while the insert below saves the sound
                    // field; these are the same object unless a newer call has replaced sound.
                    soundItem.localPathWallpaper = imageFile.toString()
                    RoomDbHelper.getDatabase().wallpaperDao.insertWallpaper(sound)
                }
            } else {
                // An entity that already has a local sound path gets an immediate, synchronous
                // "downloaded" broadcast with no database write.
                val intent = Intent("soundDownloadComplete")
                intent.putExtra("soundDownloadState", "downloaded")
                intent.putExtra("wallpaper", sound)
                intent.putExtra("position", this.position)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

            }
        }
    }


    /**
     * Follows the wallpaper flow, but it uses the meditation key constants, sends no position and
     * also broadcasts progress.
     */
    fun downloadMeditation(meditationItem: Meditations) {

        meditation = meditationItem


        if (meditation.soundUrlOgg != null && meditation.soundUrlOgg != "") {

            // Download only when no local copy is stored yet
            if (meditation.localPathMeditation == "") {

                audioStorageRef = storage.getReferenceFromUrl(meditation.soundUrlOgg)

                wallpaperStorageRef = storage.getReferenceFromUrl(meditation.imagePerDPI(context).ifEmpty { meditation.wallpaperUrlhdpi })

                audioFile = getDownloadFile("audio", meditation.meditationId, "ogg")

                wallpaperLocalFile = getDownloadFile("image", meditation.meditationId, "jpg")

                val downloadTask = audioStorageRef.getFile(audioFile)

                downloadTask.addOnSuccessListener {
                    downloaded = true
                    audioFile = getDownloadFile("audio", meditation.meditationId, "ogg")

                    meditation.localPathMeditation = audioFile.toString()

                    RoomDbHelper.getDatabase().meditationDao.insertMeditation(meditation)

                    val intent = Intent(MeditationDownloadKeys.downloadCompleteKey)
                    intent.putExtra(MeditationKeys.downloadCompleteKey, "downloaded")
                    intent.putExtra("meditation", meditation)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

                }
                downloadTask.addOnProgressListener {
                    // A progress broadcast goes out on every progress event with the state
                    // "downloading", but it carries no byte counts.
                    val intent = Intent(MeditationDownloadKeys.downloadProgressKey)
                    intent.putExtra(MeditationKeys.downloadCompleteKey, "downloading")
                    intent.putExtra("meditation", meditation)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)


                    Log.i("checkSound", "${meditation.name} - ${it.bytesTransferred.toDouble()}")
                }
                downloadTask.addOnFailureListener {

                    val intent = Intent(MeditationDownloadKeys.downloadCompleteKey)
                    intent.putExtra(MeditationKeys.downloadCompleteKey, "downloadFailed ")
                    intent.putExtra("meditation", meditation)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

                    Toast.makeText(context, "Something went wrong. Please try again later", Toast.LENGTH_SHORT).show()
                    Log.i("checkFail", it.localizedMessage.toString())

                }
                val downloadTaskForImage = wallpaperStorageRef.getFile(wallpaperLocalFile)
                downloadTaskForImage.addOnSuccessListener {
                    imageFile = getDownloadFile("image", meditation.meditationId, "jpg")
                    // The image path is set on the parameter, while the insert below saves the
                    // meditation field.
                    meditationItem.localPathMeditationWallpaper = imageFile.toString()
                    RoomDbHelper.getDatabase().meditationDao.insertMeditation(meditation)

                }
            } else {
                // An already stored meditation is reported as downloaded at once, without
                // contacting storage.
                val intent = Intent(MeditationDownloadKeys.downloadCompleteKey)
                intent.putExtra(MeditationKeys.downloadCompleteKey, "downloaded")
                intent.putExtra("meditation", meditation)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

            }
        }
    }

    // Links audio files already present in the audio folder to their entities
    fun updateLocalPaths(
        wallpaperItem: Wallpapers?,
        musicItem: Musics?,
        meditationItem: Meditations?
    ): Boolean {

        // Any null argument is skipped. Several entities can be checked in one call, and each is
        // matched by its own id.
        if (audioFolder.exists()) {

            wallpaperItem?.apply {
                if (hasOggFile(wallpapersId)) {
                    this@MediaDownloader.downloaded = true
                    this.localPathSound = getOggPath(wallpapersId)
                    RoomDbHelper.getDatabase().wallpaperDao.insertWallpaper(this)

                }
            }
            musicItem?.apply {
                // Music files are keyed by categoryId, the same key that downloadMusic uses when
                // naming the file.
                if (hasOggFile(this.categoryId)) {
                    this@MediaDownloader.downloaded = true
                    this.localPathSound = getOggPath(this.categoryId)
                    // Music rows are updated rather than inserted, matching downloadMusic.
                    RoomDbHelper.getDatabase().musicDao.updateMusic(this)

                }
            }
            meditationItem?.apply {

                if (hasOggFile(this.meditationId)) {
                    this@MediaDownloader.downloaded = true
                    this.localPathMeditation = getOggPath(this.meditationId)
                    RoomDbHelper.getDatabase().meditationDao.insertMeditation(this)

                }
            }
        } else {
            // The flag is cleared only here, when no audio folder exists at all.
            this@MediaDownloader.downloaded = false

        }
        // The return value is the shared flag, so it can be true from an earlier call even when
        // none of these items matched a file.
        return downloaded
    }

    /**
     * For example, the id "m3" gives filesDir/audio/m3.ogg.
     */
    private fun getOggPath(fileName: String): String {
        return File(audioFolder, String.format("%s.%s", fileName, "ogg")).toString()
    }

    private fun hasOggFile(fileName: String): Boolean {
        return File(audioFolder, String.format("%s.%s", fileName, "ogg")).exists()
    }


    /**
     * This creates the parent folder if it is missing and returns the path of the target file
     * without creating the file itself.
     */
    fun getDownloadFile(downloadFolderLocation: String, fileName: String, fileType: String): File {
        val file = File(contextWrapper.filesDir, downloadFolderLocation)
        if (!file.exists()) {
            file.mkdirs()
        }
        return File(file, String.format("%s.%s", fileName, fileType))
    }

    /**
     * Downloads audio only, with no image task. Results go out under the "musicDownloadComplete"
     * action together with the position.
     */
    fun downloadMusic(musicItem: Musics, position: Int) {

        musics = musicItem
        this.position = position
        if (musics.soundUrlOgg != null && musics.soundUrlOgg != "") {

            // Download only when no local copy is stored yet
            if (musics.localPathSound == "") {

                audioStorageRef = storage.getReferenceFromUrl(musics.soundUrlOgg)


                audioFile = getDownloadFile("audio", musics.categoryId, "ogg")


                val downloadTask = audioStorageRef.getFile(audioFile)


                downloadTask.addOnSuccessListener {
                    downloaded = true
                    audioFile = getDownloadFile("audio", musics.categoryId, "ogg")
                    musics.localPathSound = audioFile.toString()
                    // A successful download also marks the music as rewarded before the row is
                    // updated.
                    musics.isRewarded = true
                    RoomDbHelper.getDatabase().musicDao.updateMusic(musics)

                    val intent = Intent("musicDownloadComplete")
                    intent.putExtra("musicDownloadState", "downloaded")
                    intent.putExtra("musics", musics)
                    intent.putExtra("position", this.position)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

                }
                downloadTask.addOnProgressListener {
                    Log.i("checkMusic", "${musics.name} - ${it.bytesTransferred.toDouble()}")
                }
                downloadTask.addOnFailureListener {

                    val intent = Intent("musicDownloadComplete")
                    intent.putExtra("musicDownloadState", "downloadFailed ")
                    intent.putExtra("musics", musics)
                    intent.putExtra("position", this.position)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

                    Toast.makeText(context, "Something went wrong. Please try again later", Toast.LENGTH_SHORT).show()
                    Log.i("checkFail", it.localizedMessage.toString())


                }


            } else {

                // Music that already has a local sound path is reported as downloaded immediately,
                // without a database update.
                val intent = Intent("musicDownloadComplete")
                intent.putExtra("musicDownloadState", "downloaded")
                intent.putExtra("musics", musics)
                intent.putExtra("position", this.position)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)


            }
        }
    }
}
