// Stand-in for Firebase Realtime Database's Query: a location, optionally limited to a key range.
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final String startKey;
    private final String endKey;

    Query(FirebaseDatabase db, List<String> path, String startKey, String endKey) {
        this.db = db;
        this.path = path;
        this.startKey = startKey;
        this.endKey = endKey;
    }

    public Query orderByKey() {
        return new Query(db, path, startKey, endKey);
    }

    /** Inclusive. */
    public Query startAt(String key) {
        // The range is always applied to keys, even without orderByKey; in Firebase, with no
        // orderBy call, startAt and endAt compare against priorities instead.
        return new Query(db, path, key, endKey);
    }

    /** Inclusive. */
    public Query endAt(String key) {
        return new Query(db, path, startKey, key);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, null, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, null, false);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(this, null, listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unlisten(this, listener);
    }

    DatabaseReference ref() {
        return new DatabaseReference(db, path);
    }

    Object filter(Object data) {
        if (startKey == null && endKey == null) return data;
        if (!(data instanceof Map)) return null;
        TreeMap<String, Object> range = BeanMapper.node();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) {
            String key = (String) e.getKey();
            if (startKey != null && BeanMapper.KEY_ORDER.compare(key, startKey) < 0) continue;
            if (endKey != null && BeanMapper.KEY_ORDER.compare(key, endKey) > 0) continue;
            range.put(key, e.getValue());
        }
        return range.isEmpty() ? null : range;
    }
}
