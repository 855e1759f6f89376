package kotlin.a0

/** A sequence that returns values through its iterator. */
public interface a_2<out T> {
    /** Returns an iterator that returns the values from the sequence. */
    public operator fun iterator(): Iterator<T>
}
