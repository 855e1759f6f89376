package helper.background.async

import java.lang.ref.WeakReference
import java.util.concurrent.Future

/**
 * Performs the asynchronous task specified by [task].
 *
 * @return the Future for the asynchronous task.
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: AsyncContext<T>.() -> Unit
) : Future<Unit> {
    val context = AsyncContext(WeakReference(this))
    return AsyncExecutor.submitTask {
        try {
            context.task()
        } catch (thr: Throwable) {
            // Failures go to the handler, or are dropped when none is given; either way the Future
            // completes normally.
            exceptionHandler?.invoke(thr)
        }
    }
}
