// Stand-in for Firestore's CollectionReference: the documents of one collection, in memory.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionReference {
    private final List<QueryDocumentSnapshot> documents = new ArrayList<>();

    /**
     * Returns nothing; Firestore's add returns a Task.
     */
    public synchronized void add(Map<String, Object> data) {
        documents.add(new QueryDocumentSnapshot(new HashMap<>(data)));
    }

    /** The documents that are there now, as a completed task: its listeners run on the main thread. */
    public synchronized Task<QuerySnapshot> get() {
        return Tasks.forResult(new QuerySnapshot(new ArrayList<>(documents)));
    }
}
