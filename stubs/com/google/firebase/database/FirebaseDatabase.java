// Stand-in for Firebase Realtime Database: one in-memory tree per process, listeners called on the main Looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    /** Maps of String/Long/Double/Boolean leaves; a stored map is never changed, writes copy the path. */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final int[] lastRandom = new int[12];
    private long lastPushTime;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    /** Test hook: forgets all data and listeners. */
    public static synchronized void resetForTest() {
        instance = null;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        final boolean once;

        Registration(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
            this.query = query;
            this.value = value;
            this.child = child;
            this.once = once;
        }
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> map = BeanMapper.node();
        if (node instanceof Map) map.putAll((Map<String, Object>) node);
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    /** Applies plain values at the given paths as one write and tells every listener whose data changed. */
    synchronized void write(Map<List<String>, Object> changes) {
        Object old = root;
        for (Map.Entry<List<String>, Object> change : changes.entrySet()) {
            // Keys are stored exactly as given; Firebase rejects keys that contain ".", "#", "$",
            // "[" or "]".
            root = put(root, change.getKey(), 0, change.getValue());
        }
        for (Registration r : registrations) {
            Object before = r.query.filter(get(old, r.query.path));
            Object after = r.query.filter(get(root, r.query.path));
            if (before != after && !Objects.equals(before, after)) deliver(r, before, after);
        }
    }

    synchronized void listen(Query query, ValueEventListener value, ChildEventListener child, boolean keep) {
        Registration r = new Registration(query, value, child, !keep);
        if (keep) registrations.add(r);
        deliver(r, null, query.filter(get(root, query.path)));
    }

    synchronized void unlisten(Query query, Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            // Only the path is compared, so a listener added on a startAt/endAt query at the same
            // location is removed as well; Firebase removes it only from the query it was added
            // on.
            if ((r.value == listener || r.child == listener) && r.query.path.equals(query.path)) registrations.remove(i);
        }
    }

    private synchronized boolean active(Registration r) {
        return r.once || registrations.contains(r);
    }

    private void deliver(final Registration r, Object before, final Object after) {
        final DatabaseReference ref = r.query.ref();
        // This stub has no security rules, so onCancelled is never called, whereas Firebase calls
        // it when a read is denied.
        if (r.value != null) {
            post(r, () -> r.value.onDataChange(new DataSnapshot(ref, after)));
            return;
        }
        final Map<?, ?> was = before instanceof Map ? (Map<?, ?>) before : Collections.emptyMap();
        final Map<?, ?> now = after instanceof Map ? (Map<?, ?>) after : Collections.emptyMap();
        for (Object key : was.keySet()) {
            if (!now.containsKey(key)) {
                final DataSnapshot gone = new DataSnapshot(ref.child((String) key), was.get(key));
                post(r, () -> r.child.onChildRemoved(gone));
            }
        }
        String previous = null;
        for (Object key : now.keySet()) {
            final DataSnapshot snapshot = new DataSnapshot(ref.child((String) key), now.get(key));
            final String previousKey = previous;
            if (!was.containsKey(key)) post(r, () -> r.child.onChildAdded(snapshot, previousKey));
            else if (!Objects.equals(was.get(key), now.get(key))) post(r, () -> r.child.onChildChanged(snapshot, previousKey));
            previous = (String) key;
        }
    }

    private void post(final Registration r, final Runnable event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (active(r)) event.run();
        });
    }

    /** 20 characters: 8 of time then 12 random, so keys sort in the order they were made. */
    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now <= lastPushTime) {
            now = lastPushTime;
            int i = lastRandom.length - 1;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        } else {
            lastPushTime = now;
            for (int i = 0; i < lastRandom.length; i++) lastRandom[i] = random.nextInt(64);
        }
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        for (int i = 0; i < lastRandom.length; i++) key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(key);
    }
}
