/*
 * Stand-in for the app's native engine: replication with the home server (all HTTP through
 * JniBridge.doHttp) and the sync queue of attachments, whose listeners are called as native code
 * calls them, through SyncListener's long-handle methods.
 */
package com.quavilor.unplugged.engine;

import com.quavilor.QuavilorException;
import com.quavilor.unplugged.platform.android.IProgressHandler;
import com.quavilor.unplugged.platform.android.JniBridge;
import com.quavilor.unplugged.platform.android.JniHttpRequest;
import com.quavilor.unplugged.platform.android.JniHttpResponse;
import com.quavilor.unplugged.sync.SyncQueue;
import com.quavilor.unplugged.sync.SyncQueueItem;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * replicate throws unless a home server is set. It builds an http or https base address, fetches
 * the list of databases, then for each one writes every listed file under root/db and reads its
 * attachment names. Each attachment key is db-name, with any character outside letters, digits,
 * dot, underscore and hyphen turned into an underscore. A key is queued again unless its item is
 * complete. Items no longer listed are removed and reported through itemRemoved. start then sends
 * one queueStarted to each listener, with new handles per listener. Listeners are reached by
 * declared method name through reflection, and an exception thrown inside one is wrapped in
 * QuavilorException. The SyncQueue shadows set an item's state and at most one property, then send
 * itemUpdated. A missing property reads as an empty string.
 */
public final class Sync {
    /** An attachment in the sync queue. */
    public static final class Item {
        final Map<String, String> props = new ConcurrentHashMap<String, String>();
        volatile String state = "pending";

        public String state() {
            return state;
        }

        public String get(String name) {
            return props.get(name);
        }
    }

    private static final Map<String, Item> ITEMS = new ConcurrentHashMap<String, Item>();
    private static final long QUEUE = Engine.put(ITEMS);

    private Sync() {}

    static void reset() {
        ITEMS.clear();
    }

    static synchronized void replicate() {
        JniBridge b = Engine.bridge;
        String server = b.getProperty(JniBridge.OPTION_HOME_SERVER, "");
        if (server.isEmpty()) {
            throw new QuavilorException("No home server is set");
        }
        String base = ("Yes".equals(b.getProperty(JniBridge.OPTION_HOME_USE_HTTPS, "No")) ? "https://" : "http://") + server;
        String login = b.getProperty(JniBridge.OPTION_HOME_USER, "") + ":" + b.getProperty(JniBridge.OPTION_HOME_PASSWORD, "");
        IProgressHandler progress = Engine.progress;
        progress.begin(false);
        try {
            List<String> databases = lines(get(b, base + "/unpws.unp/databases", login));
            progress.setRange(databases.size());
            List<Item> fresh = new ArrayList<Item>();
            Set<String> listed = new HashSet<String>();
            int pos = 0;
            for (String db : databases) {
                progress.setText(db);
                for (String file : lines(get(b, base + "/" + db + "/files", login))) {
                    Engine.write(new File(new File(Engine.root(), db), file), get(b, base + "/" + db + "/" + file, login));
                }
                for (String name : lines(get(b, base + "/" + db + "/attachments", login))) {
                    String key = (db + "-" + name).replaceAll("[^A-Za-z0-9._-]", "_");
                    listed.add(key);
                    Item item = ITEMS.get(key);
                    if (item == null || !"complete".equals(item.state)) {
                        fresh.add(enqueue(key, base + "/" + db + "/$attachments/" + name.replace(" ", "%20"), name));
                    }
                }
                progress.setPos(++pos);
            }
            for (String key : new ArrayList<String>(ITEMS.keySet())) {
                if (!listed.contains(key)) {
                    tell("itemRemoved", ITEMS.remove(key));
                }
            }
            start(fresh);
        } finally {
            progress.end();
        }
    }

    /** Puts an attachment into the queue, pending. */
    public static Item enqueue(String key, String remoteUrl, String fileName) {
        Item item = new Item();
        item.props.put("key", key);
        item.props.put("syncType", "http");
        item.props.put("remoteUrl", remoteUrl);
        item.props.put("auth", "basic");
        item.props.put("authUser", "");
        item.props.put("authPassword", "");
        item.props.put("fileName", fileName);
        ITEMS.put(key, item);
        return item;
    }

    /** Hands the items to every listener in one queueStarted. */
    public static void start(List<Item> items) {
        if (items.isEmpty()) {
            return;
        }
        for (Object listener : Engine.LISTENERS) {
            long[] handles = new long[items.size()];
            for (int i = 0; i < handles.length; i++) {
                handles[i] = Engine.put(items.get(i));
            }
            call(listener, "queueStarted", new Class<?>[] { long.class, long[].class }, QUEUE, handles);
        }
    }

    public static Item item(String key) {
        return ITEMS.get(key);
    }

    static String redirectOf(String key) {
        Item item = item(key);
        String target = item == null ? null : item.props.get("$redirectTo");
        return target == null || target.isEmpty() ? null : target;
    }

    private static void tell(String method, Item item) {
        for (Object listener : Engine.LISTENERS) {
            call(listener, method, new Class<?>[] { long.class, long.class }, QUEUE, Engine.put(item));
        }
    }

    private static void call(Object listener, String name, Class<?>[] types, Object... args) {
        try {
            Method m = listener.getClass().getDeclaredMethod(name, types);
            m.setAccessible(true);
            m.invoke(listener, args);
        } catch (InvocationTargetException e) {
            throw new QuavilorException("Sync listener failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] get(JniBridge b, String url, String login) {
        long request = Engine.put(new BridgeShadows.HttpRequest(url, login, null));
        BridgeShadows.HttpResponse answer = new BridgeShadows.HttpResponse();
        long response = Engine.put(answer);
        try {
            b.doHttp(new JniHttpRequest(request), new JniHttpResponse(response));
            return answer.payload;
        } finally {
            Engine.drop(request);
            Engine.drop(response);
        }
    }

    private static List<String> lines(byte[] data) {
        List<String> answer = new ArrayList<String>();
        for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
            if (!line.trim().isEmpty()) {
                answer.add(line.trim());
            }
        }
        return answer;
    }

    @Implements(SyncQueue.class)
    public static class ShadowSyncQueue {
        private static void update(long itemHandle, String state, String name, String value) {
            Item item = Engine.get(itemHandle);
            item.state = state;
            if (name != null) {
                item.props.put(name, value);
            }
            tell("itemUpdated", item);
        }

        @Implementation
        protected void setItemProgress(long queueHandle, long itemHandle, String progressMsg, long totalRead, long totalExpected, double secondsRemaining) {
            update(itemHandle, "inProgress", "progress", totalRead + "/" + totalExpected);
        }

        @Implementation
        protected void setItemComplete(long queueHandle, long itemHandle, String status) {
            update(itemHandle, "complete", "status", status);
        }

        @Implementation
        protected void setItemFailed(long queueHandle, long itemHandle, String message) {
            update(itemHandle, "error", "message", message);
        }

        @Implementation
        protected void setItemCanceled(long queueHandle, long itemHandle) {
            update(itemHandle, "canceled", null, null);
        }
    }

    @Implements(SyncQueueItem.class)
    public static class ShadowSyncQueueItem {
        @Implementation
        protected void recycle(long itemHandle) {
            Engine.drop(itemHandle);
        }

        @Implementation
        protected boolean isPending(long itemHandle) {
            return "pending".equals(Engine.<Item>get(itemHandle).state);
        }

        @Implementation
        protected void setPropertyString(long itemHandle, String name, String value) {
            Engine.<Item>get(itemHandle).props.put(name, value);
        }

        @Implementation
        protected String getPropertyString(long itemHandle, String name) {
            String value = Engine.<Item>get(itemHandle).props.get(name);
            return value == null ? "" : value;
        }
    }
}
