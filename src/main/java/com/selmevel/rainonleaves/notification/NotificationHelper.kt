/*
 * Builds the app's two notifications: a media-style playback notification for whichever music,
 * wallpaper or meditation is current, and a plain launch notification. Both open DashboardActivity
 * in a fresh task when tapped, and on Android O and later both first register the shared
 * low-importance channel. The media notification carries two broadcast actions to
 * NotificationReceiver, a play/pause toggle and a stop button, and each carries a MediaActionModel
 * extra holding the three items and the action to perform. Its large icon and title come from the
 * first non-null item in the order wallpaper, music, meditation.
 */
package com.selmevel.rainonleaves.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat

import com.selmevel.rainonleaves.data.types.ContentType
import com.selmevel.rainonleaves.database.EntityModels.Meditations
import com.selmevel.rainonleaves.database.EntityModels.Musics
import com.selmevel.rainonleaves.database.EntityModels.Wallpapers
import com.selmevel.rainonleaves.database.EntityModels.imagePerDPI
import com.selmevel.rainonleaves.notification.receiver.NotificationReceiver
import com.selmevel.rainonleaves.colors.PaletteHelper
import com.selmevel.rainonleaves.service.model.MediaAction
import com.selmevel.rainonleaves.service.model.MediaActionModel
import com.selmevel.rainonleaves.service.model.MediaCategory
import com.selmevel.rainonleaves.ui.dashboard.DashboardActivity
import com.relaxsoul.oceansounds.R

class NotificationHelper(private var context: Context) {

    private var channelName = "Rain On Leaves"
    /**
     * Both notifications post to this one channel id.
     */
    private var channelId = "com.relaxsoul.oceansounds"

    /**
     * Derives the notification's accent colour from an image.
     */
    private val palette = PaletteHelper()

    /**
     * Creating a channel whose id already exists does not reset the settings the user chose for
     * it, so this call can run before every build; LOW importance shows the notification without
     * sound.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            channelId, channelName,
            NotificationManager.IMPORTANCE_LOW
        )
        channel.setSound(Uri.parse(""), channel.audioAttributes)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }

    /**
     * Any of the three items may be null; the notification is built as ongoing, so the user can't
     * swipe it away while media is active.
     */
    fun buildMediaNotification(
        action: MediaAction,
        musics: Musics?, wallpapers: Wallpapers?, meditations: Meditations?
    ): Notification {
        // A tap on the notification body starts DashboardActivity in a new task and clears any
        // task that already exists.
        val intent = Intent(context, DashboardActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            0
        )
        var playPauseBtn = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
        // Before Android O the channel id is ignored and the builder's own settings apply.
        val builder = NotificationCompat.Builder(context, channelId)
        var playPauseText = context.getString(R.string.str_notification_play)
        val mediaActionIntent =
            Intent(
                context,
                NotificationReceiver::class.java
            )
        var mediaActionModel: MediaActionModel
        // The button offers the opposite of the current state: PLAY_MEDIA gives a pause button
        // whose model carries PAUSE_MEDIA, and PAUSE_MEDIA gives a play button carrying
        // PLAY_MEDIA. STOP_MEDIA keeps the play label and icon but leaves the intent's action
        // unset.
        mediaActionModel = when (action) {
            MediaAction.PLAY_MEDIA -> {
                mediaActionIntent.action = "pause"
                playPauseText = context.getString(R.string.str_notification_pause)
                playPauseBtn = R.drawable.pause_notification
                MediaActionModel(
                    MediaCategory.BOTH,
                    MediaAction.PAUSE_MEDIA,
                    musics, wallpapers, meditations
                )
            }
            MediaAction.PAUSE_MEDIA -> {
                mediaActionIntent.action = "play"
                playPauseText = context.getString(R.string.str_notification_play)
                playPauseBtn = R.drawable.play_notification
                MediaActionModel(
                    MediaCategory.BOTH,
                    MediaAction.PLAY_MEDIA,
                    musics, wallpapers, meditations
                )
            }
            MediaAction.STOP_MEDIA -> {
                playPauseBtn = R.drawable.play_notification
                MediaActionModel(
                    MediaCategory.BOTH,
                    MediaAction.STOP_MEDIA,
                    musics, wallpapers, meditations
                )
            }
        }

        mediaActionIntent.putExtra("mediaActionModel", mediaActionModel)
        // The stop action below also uses request code 1, but the two intents differ in their
        // action string, so Android keeps them as separate PendingIntents; FLAG_UPDATE_CURRENT
        // puts the new extra in place each time the notification is rebuilt.
        builder.addAction(
            playPauseBtn, playPauseText,
            PendingIntent.getBroadcast(
                context, 1, mediaActionIntent, PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        val stopIntent =
            Intent(context, NotificationReceiver::class.java)
        stopIntent.action = "stop"
        // copy keeps the same three items, so stop acts on the same media that the toggle would
        // act on.
        mediaActionModel = mediaActionModel.copy(mediaAction = MediaAction.STOP_MEDIA)
        stopIntent.putExtra("mediaActionModel", mediaActionModel)
        builder.addAction(
            R.drawable.notification_stop_button, "Stop",
            PendingIntent.getBroadcast(
                context, 1, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        builder.setContentIntent(pendingIntent)
        builder.setOngoing(true)
        builder.setSmallIcon(R.drawable.ic_notification)
        builder.setOnlyAlertOnce(true)
        val style = androidx.media.app.NotificationCompat.MediaStyle()
        // The indices follow the order of the addAction calls, 0 for play/pause and 1 for stop, so
        // both buttons stay visible when the notification is collapsed.
        style.setShowActionsInCompactView(0, 1)
        builder.setStyle(style)
        var bitmap: Bitmap? = null
        // An empty local path falls back to imagePerDPI; a LOCAL one is a drawable's name.
        // decodeFile returns null for a missing or unreadable file, and that null is passed on.
        if (wallpapers != null) {
            bitmap = if (wallpapers.localPathWallpaper.isNullOrEmpty()) {
                BitmapFactory.decodeFile(wallpapers.imagePerDPI(context))
            } else if (wallpapers.type == ContentType.LOCAL.name) {
                BitmapFactory.decodeResource(context.resources,
                    context.resources.getIdentifier(wallpapers.localPathWallpaper, "drawable", context.packageName))
            } else {
                BitmapFactory.decodeFile(wallpapers.localPathWallpaper)
            }
        } else if (musics != null) {
            // A music item has no picture of its own here, so it takes the launcher icon.
            bitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
        } else if (meditations != null) {
            bitmap = if (meditations.localPathMeditationWallpaper.isNullOrEmpty()) {
                BitmapFactory.decodeFile(meditations.imagePerDPI(context))
            } else {
                BitmapFactory.decodeFile(meditations.localPathMeditationWallpaper)
            }
        }

        builder.setLargeIcon(bitmap)
        // The title is null only when all three items are null.
        builder.setContentTitle(if (wallpapers != null) wallpapers.name else if (musics != null) musics.name else meditations?.name)
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setSound(null)
        builder.setAutoCancel(true)
        builder.setOngoing(true)
        // The wallpaper branch runs only with a non-empty local path, whose picture (a LOCAL
        // drawable or a file) is the large icon decoded above.
        var mainColor: Int =
            if (wallpapers != null && wallpapers.localPathWallpaper != null && wallpapers.localPathWallpaper!!.isNotEmpty()) {
                palette.getDominantColor(bitmap!!)
            } else if (musics?.categoryId != null) {
                val musicBitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
                palette.getDominantColor(musicBitmap)
            } else if (meditations != null && !meditations.localPathMeditationWallpaper.isNullOrEmpty()) {
                val bitmapWallpaper =
                    if(meditations.localPathMeditationWallpaper== null && meditations.localPathMeditationWallpaper == ""){
                        BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
                    }else{
                        BitmapFactory.decodeFile(meditations.localPathMeditationWallpaper)
                    }
                palette.getDominantColor(bitmapWallpaper)
            }else{
                val musicBitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
                palette.getDominantColor(musicBitmap)
            }
        builder.setColor(mainColor)
        // Colorizing fills the notification background with mainColor, which Android applies to
        // media-style notifications such as this one.
        builder.setColorized(true)
        // From Android O on, the channel's LOW importance decides how the notification is
        // presented, not this priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_SERVICE)
        }
        return builder.build()
    }

    /**
     * This notification is neither ongoing nor auto-cancelled, so the user can swipe it away but a
     * tap leaves it in place. Its intent carries the action mainAction, which keeps its
     * PendingIntent apart from the media notification's content intent, since both use request
     * code 0.
     */
    fun buildMainNotification(): Notification {
        val intent = Intent(context, DashboardActivity::class.java)
        intent.action = "mainAction"
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
        val builder = NotificationCompat.Builder(context, channelId)
        builder.setOngoing(false)
        builder.setSmallIcon(R.mipmap.ic_launcher)
        builder.setContentTitle(context.resources.getString(R.string.app_name))
        builder.setContentText("Meditate to Boost yourself")
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setSound(null)
        builder.setCategory(Notification.CATEGORY_SERVICE)
        builder.setContentIntent(pendingIntent)
        builder.setAutoCancel(false)
        return builder.build()
    }
}
