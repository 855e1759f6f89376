package kotlin.a0

/**
 * A sequence which returns the results of applying the given [transformer] function to the values
 * in the underlying [sequence].
 */
public class h_2<T, R>
/**
 * Creates a sequence which returns the results of applying the given [transformer] function to
 * the values in the underlying [sequence].
 */
constructor(private val sequence: a_2<T>, private val transformer: (T) -> R) : a_2<R> {
    /**
     * Lazy: each iterator() opens a new source iterator, and transformer runs once per next().
     */
    override fun iterator(): Iterator<R> = object: Iterator<R> {
        val iterator = sequence.iterator()
        override fun hasNext() = iterator.hasNext()
        // hasNext never runs transformer; running out of elements surfaces from the source
        // iterator's next().
        override fun next(): R = transformer(iterator.next())
    }

}
