/*
 * Turns notification button presses into player commands. It reads the action and the serialized
 * media model from the incoming intent, starts MusicPlayerService with the model and volume
 * levels, and fans the action out as four local broadcasts. One broadcast each goes to wallpaper,
 * music and meditation listeners with the matching id, and a fourth carries only the action for
 * the global stop button. Nothing happens for a null intent, the "close" action, or a missing or
 * non-MediaActionModel extra.
 */
package com.selmevel.rainonleaves.notification.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.selmevel.rainonleaves.service.MusicPlayerService
import com.selmevel.rainonleaves.service.model.MediaActionModel

class NotificationReceiver : BroadcastReceiver() {

    // Starts the player service with the given intent

    private fun startPlayerService(context: Context, intent: Intent) {

        context.startService(intent)

    }

    override fun onReceive(context: Context?, intent: Intent?) {

        if (intent != null) {

            val action = intent.getAction()

            // Close presses are dropped here entirely, so no service start or broadcast is sent.
            if (action != "close") {

                val mediaActionModel =
                    intent.getSerializableExtra("mediaActionModel") as? MediaActionModel

                if (mediaActionModel != null) {

                    val wallpapers = mediaActionModel.wallpapers

                    val music = mediaActionModel.music

                    val meditation = mediaActionModel.meditation



                    val globalStopReceiverIntent = Intent("globalStopButtonState")

                    globalStopReceiverIntent.putExtra("action", action)



                    val localReceiverIntent = Intent("localReceiver")

                    localReceiverIntent.putExtra("wallpaperId", wallpapers?.wallpapersId)

                    localReceiverIntent.putExtra("action", action)

                    // Stop and pause both map to globalAction "stop", so a pause is reported the
                    // same as a stop in this extra, and other actions send no globalAction.
                    if (action == "stop" || action == "pause") {

                        localReceiverIntent.putExtra("globalAction", "stop")

                    }



                    val localMusicReceiverIntent = Intent("localMusicBroadcast")

                    // A null music model puts a null id extra instead of omitting it.
                    localMusicReceiverIntent.putExtra("musicId", music?.categoryId)

                    localMusicReceiverIntent.putExtra("action", action)

                    if (action == "stop" || action == "pause") {

                        localMusicReceiverIntent.putExtra("globalAction", "stop")

                    }



                    val localMeditationReceiverIntent = Intent("localMeditationBroadcast")

                    localMeditationReceiverIntent.putExtra(
                        "meditationId",

                        meditation?.meditationId
                    )

                    localMeditationReceiverIntent.putExtra("action", action)

                    if (action == "stop" || action == "pause") {

                        localMeditationReceiverIntent.putExtra("globalAction", "stop")

                    }



                    val serviceIntent = Intent(context, MusicPlayerService::class.java)

                    // Without a context neither the service nor the broadcasts can be reached, so
                    // every dispatch sits inside this check.
                    if (context != null) {

                        serviceIntent.putExtra(
                            "updateSoundVolume",

                            wallpapers?.seekbarProgress
                        )

                        serviceIntent.putExtra("updateMusicVolume", music?.seekbarProgress)

                        serviceIntent.putExtra("mediaActionModel", mediaActionModel)

                        // The service start is requested before the four broadcasts go out.
                        startPlayerService(context, serviceIntent)

                        // LocalBroadcastManager delivers only to receivers registered within this
                        // app's process.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(localReceiverIntent)

                        LocalBroadcastManager.getInstance(context).sendBroadcast(localMusicReceiverIntent)

                        LocalBroadcastManager.getInstance(context).sendBroadcast(localMeditationReceiverIntent)

                        LocalBroadcastManager.getInstance(context).sendBroadcast(globalStopReceiverIntent)

                    }

                }

            }

        }

    }
}
