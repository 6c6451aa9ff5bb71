// Stand-in for the Firebase Realtime Database SDK: a path in the in-process tree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference {

    // The whole database, shared by every reference.
    private static final Map<String, Object> TREE = new LinkedHashMap<>();

    // It starts from the JSON file named by system property firebase.database.data.
    static {
        try {
            String file = System.getProperty("firebase.database.data", "stubs/firebase-database.json");
            Object data = toTree(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8")));
            TREE.putAll((Map<String, Object>) data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        String p = path;
        // Segments are not checked here; the SDK throws for keys containing ., #, $, [ or ].
        for (String s : pathString.split("/")) {
            if (!s.isEmpty()) p = p.isEmpty() ? s : p + "/" + s;
        }
        return new DatabaseReference(p);
    }

    // Replaces what is at this path; null removes it.
    public Task<Void> setValue(Object value) {
        synchronized (TREE) {
            put(path, toTree(value));
        }
        // The task is already complete here, whereas the SDK's task completes once the server
        // confirms the write.
        return Tasks.forResult(null);
    }

    // Sets each key (may be a path) under this path, leaving siblings.
    public Task<Void> updateChildren(Map<String, Object> map) {
        synchronized (TREE) {
            for (Map.Entry<String, Object> e : map.entrySet()) {
                put(child(e.getKey()).path, toTree(e.getValue()));
            }
        }
        return Tasks.forResult(null);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        Object node = TREE;
        synchronized (TREE) {
            for (String s : path.split("/")) {
                if (!s.isEmpty()) node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
            }
            node = toTree(node);
        }
        final DataSnapshot snapshot = new DataSnapshot(node);
        // Only onDataChange is ever called here; the SDK calls onCancelled when a read fails, such
        // as on denied permission.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static void put(String p, Object value) {
        String[] keys = p.split("/");
        Map<String, Object> node = TREE;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = node.get(keys[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                node.put(keys[i], next);
            }
            node = (Map<String, Object>) next;
        }
        String key = keys[keys.length - 1];
        if (value == null) node.remove(key); else node.put(key, value);
    }

    // Copies a value into tree form: maps copied, beans turned into maps of their getters, whole numbers as Long.
    private static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            Number n = (Number) value;
            return value instanceof Double || value instanceof Float ? (Object) n.doubleValue() : (Object) n.longValue();
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toTree(object.opt(key)));
            }
            return map;
        }
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), toTree(e.getValue()));
            }
            return map;
        }
        try {
            // Beans are read through getters only; the SDK's mapper also reads public fields and
            // skips members marked @Exclude.
            for (Method m : value.getClass().getMethods()) {
                String n = m.getName();
                int start = n.startsWith("get") ? 3 : n.startsWith("is") && m.getReturnType() == boolean.class ? 2 : 0;
                if (start == 0 || n.length() == start || m.getParameterTypes().length > 0
                        || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) continue;
                map.put(Character.toLowerCase(n.charAt(start)) + n.substring(start + 1), toTree(m.invoke(value)));
            }
        } catch (Exception e) {
            throw new RuntimeException("Can't store " + value.getClass().getName(), e);
        }
        return map;
    }
}
