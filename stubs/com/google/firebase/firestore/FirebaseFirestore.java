// Stand-in for the Firestore client, which no registry here serves: collections of documents kept in memory.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private final Map<String, CollectionReference> collections = new HashMap<>();

    /**
     * Needs no FirebaseApp, unlike Firestore.
     */
    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    public synchronized CollectionReference collection(String path) {
        return collections.computeIfAbsent(path, name -> new CollectionReference());
    }
}
