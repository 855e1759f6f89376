// Stand-in for Cloud Firestore's CollectionReference, which no registry serves here: a query over
// the whole collection.
package com.google.firebase.firestore

class CollectionReference internal constructor(collectionPath: String) :
    Query(collectionPath, emptyList(), emptyList())
