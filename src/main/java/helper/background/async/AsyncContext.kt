package helper.background.async

import java.lang.ref.WeakReference

/**
 * The task context, created from a weak reference to the caller object.
 */
class AsyncContext<out T>(
    weakRef: WeakReference<T>
)
