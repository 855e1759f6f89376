/*
 * Runs lambdas on one shared thread pool and returns a Future for each one's result.
 */
package helper.background.async

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

object AsyncExecutor {
    /**
     * Core size is twice the processor count, so 4 processors give 8 threads.
     */
    private val executor: ExecutorService =
        Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2)

    fun <T> submitTask(task: () -> T): Future<T> = executor.submit(FunctionCallable(task))
}
