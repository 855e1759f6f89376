// Stand-in for Cloud Firestore's QueryDocumentSnapshot, which no registry serves here: a document
// returned by a query.
package com.google.firebase.firestore

class QueryDocumentSnapshot internal constructor(id: String, data: Map<String, Any?>) :
    DocumentSnapshot(id, data)
