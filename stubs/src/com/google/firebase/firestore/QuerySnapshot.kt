// Stand-in for Cloud Firestore's QuerySnapshot, which no registry serves here: the documents a
// Query matched, in query order.
package com.google.firebase.firestore

/**
 * Offers only iteration and isEmpty, unlike Firestore's QuerySnapshot, which also has
 * getDocuments(), size(), getDocumentChanges() and getMetadata().
 */
class QuerySnapshot internal constructor(private val documents: List<QueryDocumentSnapshot>) :
    Iterable<QueryDocumentSnapshot> {
    val isEmpty: Boolean
        get() = documents.isEmpty()

    override fun iterator(): Iterator<QueryDocumentSnapshot> = documents.iterator()
}
