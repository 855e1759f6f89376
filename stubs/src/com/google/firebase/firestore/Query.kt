// Stand-in for Cloud Firestore's Query, which no registry serves here. get() reads the JSON file
// named by the system property "firestore.data", shaped
// {"Collection": {"docId": {"field": value, ...}, ...}, ...}, filters and sorts its documents, and
// completes the Task at once; Task listeners run on the main looper, as with the real library.
// Without the property or the file the Task fails, as an offline query without cache would.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import java.io.FileNotFoundException

open class Query internal constructor(
    private val collectionPath: String,
    private val filters: List<Pair<String, Any?>>,
    private val orders: List<Pair<String, Direction>>
) {
    /**
     * Only ascending exists here; Firestore's Direction also has DESCENDING.
     */
    enum class Direction { ASCENDING }

    fun whereEqualTo(field: String, value: Any?): Query =
        Query(collectionPath, filters + (field to value), orders)

    fun orderBy(field: String, direction: Direction): Query =
        Query(collectionPath, filters, orders + (field to direction))

    fun get(): Task<QuerySnapshot> {
        val source = TaskCompletionSource<QuerySnapshot>()
        try {
            source.setResult(QuerySnapshot(run()))
        } catch (e: Exception) {
            source.setException(e)
        }
        return source.task
    }

    private fun run(): List<QueryDocumentSnapshot> {
        val path = System.getProperty("firestore.data")
            ?: throw IllegalStateException("Failed to get documents: client is offline (firestore.data is not set)")
        val file = File(path)
        if (!file.isFile) throw FileNotFoundException("Failed to get documents: client is offline ($path is missing)")
        val root = file.reader().use { JsonParser.parseReader(it) }.asJsonObject
        // Documents come in id order, as Firestore returns them without orderBy.
        var docs = root.getAsJsonObject(collectionPath)?.entrySet().orEmpty()
            .map { QueryDocumentSnapshot(it.key, plainMap(it.value)) }
            .sortedBy { it.id }
            .filter { doc -> filters.all { (field, value) -> doc.data.containsKey(field) && normalise(doc.data[field]) == normalise(value) } }
        // The first orderBy is the main key, so the stable sorts run from the last one back.
        for ((field, _) in orders.reversed()) {
            // Like Firestore, orderBy leaves out documents without the field.
            docs = docs.filter { it.data.containsKey(field) }
            docs = docs.sortedWith { a, b -> compareField(a.data[field], b.data[field]) }
        }
        return docs
    }

    /**
     * A collection entry that is not a JSON object throws here and fails the whole query's Task,
     * which Firestore itself never does.
     */
    private fun plainMap(element: JsonElement): Map<String, Any?> =
        element.asJsonObject.entrySet().associate { it.key to plain(it.value) }

    /** JSON to Firestore's value types: integers become Long, other numbers Double. */
    private fun plain(element: JsonElement): Any? = when {
        element.isJsonNull -> null
        element.isJsonObject -> plainMap(element)
        element.isJsonArray -> element.asJsonArray.map { plain(it) }
        element.asJsonPrimitive.isBoolean -> element.asBoolean
        element.asJsonPrimitive.isNumber ->
            if (element.asString.any { it in ".eE" }) element.asDouble else element.asLong
        else -> element.asString
    }

    private fun normalise(value: Any?): Any? = if (value is Number) value.toDouble() else value

    /**
     * Lists and maps share one rank and are not Comparable, so any two of them tie in
     * compareField. Firestore orders arrays before maps and compares both by their contents.
     */
    private fun rank(value: Any?): Int = when (value) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is String -> 3
        else -> 4
    }

    @Suppress("UNCHECKED_CAST")
    private fun compareField(a: Any?, b: Any?): Int {
        val x = normalise(a)
        val y = normalise(b)
        return if (x is Comparable<*> && y != null && x::class == y::class) (x as Comparable<Any>).compareTo(y)
        else rank(x) - rank(y)
    }
}
