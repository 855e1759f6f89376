/*
 * Adapts a Kotlin lambda to Callable so that an ExecutorService can run it.
 */
package helper.background.async

import java.util.concurrent.Callable

internal class FunctionCallable<T>(private val function: () -> T) : Callable<T> {
    override fun call(): T = function()
}
