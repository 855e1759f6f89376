// Stand-in for Firebase Storage's FileDownloadTask, which no registry serves here. A background
// thread copies <storage.root>/<bucket/path> to the destination in chunks; progress after each
// chunk, then success or failure, reach the listeners on the main looper, as with the real library.
package com.google.firebase.storage

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Has no pause, resume, cancel or complete-listener calls, unlike the real FileDownloadTask, which
 * is a StorageTask and so also a Task.
 */
class FileDownloadTask internal constructor(path: String, destination: File) {

    class TaskSnapshot internal constructor(val bytesTransferred: Long, val totalByteCount: Long)

    private val source = TaskCompletionSource<TaskSnapshot>()
    private val progressListeners = CopyOnWriteArrayList<OnProgressListener<TaskSnapshot>>()
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        Thread {
            try {
                val root = System.getProperty("storage.root")
                    ?: throw IllegalStateException("Object does not exist at location (storage.root is not set).")
                val file = File(root, path)
                // A missing object fails with FileNotFoundException here. The real task fails with
                // a StorageException whose error code is ERROR_OBJECT_NOT_FOUND.
                if (!file.isFile) throw FileNotFoundException("Object does not exist at location: $path")
                val total = file.length()
                var done = 0L
                file.inputStream().use { input ->
                    destination.outputStream().use { output ->
                        val buffer = ByteArray(16 * 1024)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            done += n
                            val snapshot = TaskSnapshot(done, total)
                            mainHandler.post { progressListeners.forEach { it.onProgress(snapshot) } }
                        }
                    }
                }
                source.setResult(TaskSnapshot(done, total))
            } catch (e: Exception) {
                source.setException(e)
            }
        }.apply { isDaemon = true }.start()
    }

    fun addOnSuccessListener(listener: OnSuccessListener<TaskSnapshot>): FileDownloadTask =
        apply { source.task.addOnSuccessListener(listener) }

    fun addOnFailureListener(listener: OnFailureListener): FileDownloadTask =
        apply { source.task.addOnFailureListener(listener) }

    fun addOnProgressListener(listener: OnProgressListener<TaskSnapshot>): FileDownloadTask =
        apply { progressListeners.add(listener) }
}
