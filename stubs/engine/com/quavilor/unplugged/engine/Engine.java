/*
 * Stand-in for the app's native engine (the library "Unplugged"), which is not part of this
 * project. Plain Java doing real work on real files: a database is a folder of the data folder,
 * its title the text of its file $Title, its documents the files of its $Documents folder. The
 * Robolectric shadows beside this file route every native method here.
 */
package com.quavilor.unplugged.engine;

import com.quavilor.QuavilorException;
import com.quavilor.unplugged.domino.NotesException;
import com.quavilor.unplugged.platform.android.IProgressHandler;
import com.quavilor.unplugged.platform.android.IncompatibleWorkspaceException;
import com.quavilor.unplugged.platform.android.JniBridge;
import com.quavilor.unplugged.platform.android.JniIntlFormat;
import com.quavilor.unplugged.platform.android.JniTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps all engine state in static fields. Handles are keys in a shared table, counting up from 1.
 * reset clears the table but not the counter, so keys are not reused. withHandle, handleOf and
 * free reach a Java object's private long field named data by reflection. initialize must run
 * before root() or anything that calls it, since root() reads the bridge. It refuses a workspace
 * $Version above FORMAT, then writes FORMAT. addDocument names each document by eight digits, one
 * past the highest sorted name: after 00000007 comes 00000008. view returns null for any view but
 * the workspace's Databases and the log's ClientLogs. log drops levels below logLevel and returns
 * early while no bridge is set. It clamps the icon index to 0..3, so level 5 shows error.png.
 * Clock orders the date by the YMD and DMY flags, falling back to month first. Without the 24-hour
 * flag, hour 0 prints as 12 with the am text and hour 13 as 1 with the pm text.
 */
public final class Engine {
    public static final String WORKSPACE = "unpws.unp";
    public static final String LOG_DB = "UnpluggedLog.unp";
    /** The workspace format this engine writes and reads. */
    public static final int FORMAT = 3;
    static final String VERSION = "Engine stand-in 1.0";
    static final String BUILD_DATE = "12/16/2026";
    private static final String DOCUMENTS = "$Documents";

    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<Long, Object>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    static volatile JniBridge bridge;
    static volatile IProgressHandler progress = IProgressHandler.NONE;
    static volatile int logLevel = 3;
    static volatile boolean internalFileChooser;
    static final List<Object> LISTENERS = new CopyOnWriteArrayList<Object>();

    private Engine() {}

    /** Forgets the bridge, the handles and the sync queue: a new process. */
    public static void reset() {
        HANDLES.clear();
        LISTENERS.clear();
        bridge = null;
        progress = IProgressHandler.NONE;
        logLevel = 3;
        Sync.reset();
    }

    public static boolean isInternalFileChooser() {
        return internalFileChooser;
    }

    // ---- handles

    static long put(Object o) {
        long h = NEXT.getAndIncrement();
        HANDLES.put(h, o);
        return h;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(long h) {
        return (T) HANDLES.get(h);
    }

    static void drop(long h) {
        HANDLES.remove(h);
    }

    /** Makes a Java record whose handle field only native code sets. */
    static <T> T withHandle(T o, Object record) {
        try {
            dataField(o).setLong(o, put(record));
            return o;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static long handleOf(Object o) {
        try {
            return dataField(o).getLong(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void free(Object o) {
        drop(handleOf(o));
    }

    private static Field dataField(Object o) throws NoSuchFieldException {
        Field f = o.getClass().getDeclaredField("data");
        f.setAccessible(true);
        return f;
    }

    // ---- the store

    static void initialize(JniBridge b, IProgressHandler handler) {
        File root = new File(b.getDataDirectory());
        File version = new File(new File(root, WORKSPACE), "$Version");
        if (version.isFile()) {
            int found = Integer.parseInt(new String(read(version)).trim());
            if (found > FORMAT) {
                throw new IncompatibleWorkspaceException("Workspace format " + found + " is newer than " + FORMAT);
            }
        }
        new File(root, LOG_DB).mkdirs();
        write(version, String.valueOf(FORMAT).getBytes());
        bridge = b;
        progress = handler;
        logLevel = Integer.parseInt(b.getProperty(JniBridge.OPTION_LOG_LEVEL, "3"));
    }

    static File root() {
        return new File(bridge.getDataDirectory());
    }

    /** A database's folder, or null when there is no such path. */
    static File database(String path) {
        File f = new File(root(), path);
        return f.exists() ? f : null;
    }

    /** The databases' paths in name order. */
    static List<String> databases() {
        List<String> answer = new ArrayList<String>();
        File[] files = root().listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    answer.add(f.getName());
                }
            }
        }
        java.util.Collections.sort(answer);
        return answer;
    }

    static String title(File db) {
        File t = new File(db, "$Title");
        return t.isFile() ? new String(read(t)).trim() : "";
    }

    /** A file resource of a database: any of its files but its title and documents. */
    static byte[] fileResource(File db, String name) {
        File f = new File(db, name);
        if (name.startsWith("$") || !f.isFile()) {
            return null;
        }
        return read(f);
    }

    static void remove(File db) {
        if (!db.isDirectory()) {
            throw new NotesException("Database " + db.getName() + " does not exist");
        }
        delete(db);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        if (!f.delete()) {
            throw new NotesException("Could not delete " + f.getName());
        }
    }

    static File[] documents(File db) {
        File[] docs = new File(db, DOCUMENTS).listFiles();
        if (docs == null) {
            return new File[0];
        }
        Arrays.sort(docs);
        return docs;
    }

    /** Stores a new document and gives its file. */
    static synchronized File addDocument(File db, byte[] body) {
        File[] docs = documents(db);
        int next = docs.length == 0 ? 1 : Integer.parseInt(docs[docs.length - 1].getName()) + 1;
        File doc = new File(new File(db, DOCUMENTS), String.format("%08d", next));
        write(doc, body);
        return doc;
    }

    static void purge(File db) {
        for (File doc : documents(db)) {
            doc.delete();
        }
    }

    // ---- views

    static List<Object[]> view(File db, String name) {
        List<Object[]> rows = new ArrayList<Object[]>();
        if (WORKSPACE.equals(db.getName()) && "Databases".equals(name)) {
            for (String path : databases()) {
                if (!WORKSPACE.equals(path) && !LOG_DB.equals(path)) {
                    rows.add(new Object[] { title(new File(root(), path)), path, "", path + "/" });
                }
            }
            return rows;
        }
        if (LOG_DB.equals(db.getName()) && "ClientLogs".equals(name)) {
            for (File doc : documents(db)) {
                Properties p = new Properties();
                try (InputStream in = new FileInputStream(doc)) {
                    p.load(in);
                } catch (IOException e) {
                    throw new QuavilorException("Could not read log entry " + doc.getName(), e);
                }
                rows.add(new Object[] { p.getProperty("level"), p.getProperty("message"),
                        p.getProperty("category"), p.getProperty("time"), p.getProperty("icon") });
            }
            return rows;
        }
        return null;
    }

    // ---- logging

    private static final String[] ICONS = { "debug.png", "info.png", "warning.png", "error.png" };

    static void log(String category, int level, String message) {
        JniBridge b = bridge;
        if (b == null || level < logLevel) {
            return;
        }
        Properties p = new Properties();
        p.setProperty("level", String.valueOf(level));
        p.setProperty("message", String.valueOf(message));
        p.setProperty("category", category == null ? "" : category);
        p.setProperty("time", Clock.now(b));
        p.setProperty("icon", ICONS[Math.max(0, Math.min(level, 3))]);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            p.store(out, null);
        } catch (IOException e) {
            throw new QuavilorException("Could not write log entry", e);
        }
        addDocument(new File(root(), LOG_DB), out.toByteArray());
    }

    // ---- files

    static byte[] read(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            throw new QuavilorException("Could not read " + f.getName(), e);
        }
    }

    static void write(File f, byte[] data) {
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(data);
        } catch (IOException e) {
            throw new QuavilorException("Could not write " + f.getName(), e);
        }
    }

    /** The local time as the device's settings write it, read through JniTime and JniIntlFormat. */
    static final class Clock {
        static String now(JniBridge b) {
            long[] codes = b.currentTimeDate();
            JniTime time = withHandle(new JniTime(), new BridgeShadows.Time());
            JniIntlFormat intl = withHandle(new JniIntlFormat(), new BridgeShadows.Intl());
            try {
                time.setGmValue(codes[1], codes[0]);
                b.getIntlSettings(intl);
                BridgeShadows.Intl f = get(handleOf(intl));
                int year = time.getTimeField(JniTime.TimeField.YEAR);
                int month = time.getTimeField(JniTime.TimeField.MONTH);
                int day = time.getTimeField(JniTime.TimeField.DAY);
                String sep = f.dateSeparator;
                String date;
                if ((f.flags & JniIntlFormat.DATE_YMD) != 0) {
                    date = String.format("%04d%s%02d%s%02d", year, sep, month, sep, day);
                } else if ((f.flags & JniIntlFormat.DATE_DMY) != 0) {
                    date = String.format("%02d%s%02d%s%04d", day, sep, month, sep, year);
                } else {
                    date = String.format("%02d%s%02d%s%04d", month, sep, day, sep, year);
                }
                int hour = time.getTimeField(JniTime.TimeField.HOUR);
                String suffix = "";
                if ((f.flags & JniIntlFormat.CLOCK_24_HOUR) == 0) {
                    suffix = " " + (hour < 12 ? f.am : f.pm);
                    hour = hour % 12 == 0 ? 12 : hour % 12;
                }
                return date + " " + String.format("%02d%s%02d%s%02d", hour, f.timeSeparator,
                        time.getTimeField(JniTime.TimeField.MINUTE), f.timeSeparator,
                        time.getTimeField(JniTime.TimeField.SECOND)) + suffix;
            } finally {
                free(time);
                free(intl);
            }
        }
    }
}
