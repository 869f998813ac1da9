// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served here): reads
// the documents of a collection, when asked, from a JSON file {collection: {documentId: {field:
// value}}} named by the system property vos.firestoreData (default stubs/data/firestore.json).
// "{server}" in its strings becomes the system property vos.baseUrl, when that is set.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class FirebaseFirestore(val app: FirebaseApp) {
    fun collection(collectionPath: String): CollectionReference = CollectionReference(collectionPath)
}

class CollectionReference(private val path: String) {
    fun get(): Task<QuerySnapshot> = try {
        var text = File(System.getProperty("vos.firestoreData") ?: "stubs/data/firestore.json").readText()
        System.getProperty("vos.baseUrl")?.let { text = text.replace("{server}", it) }
        val collection = JSONObject(text).optJSONObject(path) ?: JSONObject()
        Tasks.forResult(QuerySnapshot(collection.keys().asSequence().map {
            DocumentSnapshot(it, collection.getJSONObject(it))
        }.toList()))
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

class QuerySnapshot(val documents: List<DocumentSnapshot>)

class DocumentSnapshot(val id: String, private val data: JSONObject) {
    /**
     * Arrays come back as lists and objects as maps, as Firestore gives them.
     */
    fun get(field: String): Any? = toValue(data.opt(field))

    private fun toValue(value: Any?): Any? = when (value) {
        is JSONArray -> (0 until value.length()).map { toValue(value.get(it)) }
        is JSONObject -> value.keys().asSequence().associateWith { toValue(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
