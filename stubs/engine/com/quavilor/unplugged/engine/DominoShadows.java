/*
 * Stand-in for the app's native engine: the native methods of the database classes, the local
 * resources and the logging, as Robolectric shadows that hand on to Engine.
 */
package com.quavilor.unplugged.engine;

import com.quavilor.unplugged.domino.Database;
import com.quavilor.unplugged.domino.DbDirectory;
import com.quavilor.unplugged.domino.DocumentCollection;
import com.quavilor.unplugged.domino.FileResource;
import com.quavilor.unplugged.domino.Session;
import com.quavilor.unplugged.domino.View;
import com.quavilor.unplugged.domino.ViewEntry;
import com.quavilor.unplugged.domino.ViewEntryCollection;
import com.quavilor.unplugged.http.LocalResource;
import com.quavilor.unplugged.logging.LogFactory;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadows that swap the native methods for calls into Engine, where every native
 * handle is a key in Engine's handle table: each get or open stores a new object and returns its
 * key, and recycle or release removes it. Engine.put numbers keys from 1, so 0 can mean "none"
 * when a path, view, resource or row is missing. A Cursor's next gives null until first has been
 * called, and first restarts it, so directory and view-entry walks start with their first method.
 * Database handles hold a File. getAllDocuments wraps that File in a one-element array, which
 * purgeAll reads back to empty the database's documents. close does nothing.
 */
public final class DominoShadows {
    private DominoShadows() {}

    /** A cursor over rows or database paths. */
    static final class Cursor<T> {
        final List<T> items;
        Iterator<T> it;

        Cursor(List<T> items) {
            this.items = items;
        }

        T first() {
            it = items.iterator();
            return next();
        }

        T next() {
            return it != null && it.hasNext() ? it.next() : null;
        }
    }

    /** What a LocalResource handle holds. */
    static final class Resource {
        final byte[] data;
        final String contentType;
        final String etag;

        Resource(byte[] data, String contentType, String etag) {
            this.data = data;
            this.contentType = contentType;
            this.etag = etag;
        }
    }

    static long open(String path) {
        File db = Engine.database(path);
        return db == null ? 0L : Engine.put(db);
    }

    @Implements(Session.class)
    public static class ShadowSession {
        @Implementation
        protected long initNative() {
            return Engine.put(this);
        }

        @Implementation
        protected static long getDatabase(long session, String server, String path) {
            return open(path);
        }

        @Implementation
        protected static long getDbDirectory(long session, String server) {
            return Engine.put(new Cursor<String>(Engine.databases()));
        }

        @Implementation
        protected static String getNotesVersion(long session) {
            return Engine.VERSION;
        }

        @Implementation
        protected static String getNotesBuildDate(long session) {
            return Engine.BUILD_DATE;
        }

        @Implementation
        protected static String getEnvironmentString(long session, String name, boolean isSystem) {
            return Engine.bridge.getProperty(name, "");
        }

        @Implementation
        protected static void setEnvironmentString(long session, String name, String value, boolean isSystem) {
            Engine.bridge.setProperty(name, value);
        }

        @Implementation
        protected static void recycle(long session) {
            Engine.drop(session);
        }
    }

    @Implements(DbDirectory.class)
    public static class ShadowDbDirectory {
        @Implementation
        protected static long getFirstDatabase(long dir) {
            String path = Engine.<Cursor<String>>get(dir).first();
            return path == null ? 0L : open(path);
        }

        @Implementation
        protected static long getNextDatabase(long dir) {
            String path = Engine.<Cursor<String>>get(dir).next();
            return path == null ? 0L : open(path);
        }

        @Implementation
        protected static void recycle(long dir) {
            Engine.drop(dir);
        }
    }

    @Implements(Database.class)
    public static class ShadowDatabase {
        @Implementation
        protected static void close(long db) {
        }

        @Implementation
        protected static String getFilePath(long db) {
            return Engine.<File>get(db).getName();
        }

        @Implementation
        protected static long getFileResource(long db, String path) {
            byte[] data = Engine.fileResource(Engine.<File>get(db), path);
            return data == null ? 0L : Engine.put(data);
        }

        @Implementation
        protected static String getTitle(long db) {
            return Engine.title(Engine.<File>get(db));
        }

        @Implementation
        protected static long getView(long db, String viewUnid) {
            List<Object[]> rows = Engine.view(Engine.<File>get(db), viewUnid);
            return rows == null ? 0L : Engine.put(rows);
        }

        @Implementation
        protected static boolean open(long db) {
            return Engine.<File>get(db).isDirectory();
        }

        @Implementation
        protected static void remove(long db) {
            Engine.remove(Engine.<File>get(db));
        }

        @Implementation
        protected static long getAllDocuments(long db) {
            return Engine.put(new File[] { Engine.<File>get(db) });
        }

        @Implementation
        protected static void recycle(long db) {
            Engine.drop(db);
        }
    }

    @Implements(DocumentCollection.class)
    public static class ShadowDocumentCollection {
        @Implementation
        protected static void purgeAll(long data) {
            Engine.purge(Engine.<File[]>get(data)[0]);
        }

        @Implementation
        protected static void recycle(long data) {
            Engine.drop(data);
        }
    }

    @Implements(FileResource.class)
    public static class ShadowFileResource {
        @Implementation
        protected static byte[] getData(long data) {
            return Engine.get(data);
        }

        @Implementation
        protected static void recycle(long data) {
            Engine.drop(data);
        }
    }

    @Implements(View.class)
    public static class ShadowView {
        @Implementation
        protected static long getAllEntries(long view) {
            return Engine.put(new Cursor<Object[]>(Engine.<List<Object[]>>get(view)));
        }

        @Implementation
        protected static void recycle(long view) {
            Engine.drop(view);
        }
    }

    @Implements(ViewEntryCollection.class)
    public static class ShadowViewEntryCollection {
        @Implementation
        protected static long getFirstEntry(long collection) {
            Object[] row = Engine.<Cursor<Object[]>>get(collection).first();
            return row == null ? 0L : Engine.put(row);
        }

        @Implementation
        protected static long getNextEntry(long collection) {
            Object[] row = Engine.<Cursor<Object[]>>get(collection).next();
            return row == null ? 0L : Engine.put(row);
        }

        @Implementation
        protected static void recycle(long collection) {
            Engine.drop(collection);
        }
    }

    @Implements(ViewEntry.class)
    public static class ShadowViewEntry {
        @Implementation
        protected static Object[] getColumnValues(long entry) {
            return Engine.get(entry);
        }

        @Implementation
        protected static void recycle(long entry) {
            Engine.drop(entry);
        }
    }

    @Implements(LocalResource.class)
    public static class ShadowLocalResource {
        @Implementation
        protected static String getContentType(long data) {
            return Engine.<Resource>get(data).contentType;
        }

        @Implementation
        protected static byte[] getData(long data) {
            return Engine.<Resource>get(data).data;
        }

        @Implementation
        protected static String getETag(long data) {
            return Engine.<Resource>get(data).etag;
        }
    }

    @Implements(LogFactory.class)
    public static class ShadowLogFactory {
        @Implementation
        protected static void setLevel(int minLevel) {
            Engine.logLevel = minLevel;
        }

        @Implementation
        protected static long internalGetLog(String category) {
            return Engine.put(category);
        }
    }

    @Implements(className = "com.quavilor.unplugged.logging.LogFactory$Log")
    public static class ShadowLog {
        @Implementation
        protected static void log(long data, int level, String message) {
            Engine.log(Engine.<String>get(data), level, message);
        }

        @Implementation
        protected static void release(long data) {
            Engine.drop(data);
        }
    }
}
