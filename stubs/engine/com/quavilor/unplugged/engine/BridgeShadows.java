/*
 * Stand-in for the app's native engine: the native side of JniBridge (start, local web requests,
 * replication, sync listeners) and of its records (HTTP request and response, time, intl
 * settings), as Robolectric shadows that hand on to Engine and Sync.
 */
package com.quavilor.unplugged.engine;

import com.quavilor.QuavilorException;
import com.quavilor.unplugged.http.IHttpRequest;
import com.quavilor.unplugged.http.IHttpResponder;
import com.quavilor.unplugged.http.LocalResource;
import com.quavilor.unplugged.platform.android.IProgressHandler;
import com.quavilor.unplugged.platform.android.JniBridge;
import com.quavilor.unplugged.platform.android.JniHttpRequest;
import com.quavilor.unplugged.platform.android.JniHttpResponse;
import com.quavilor.unplugged.platform.android.JniIntlFormat;
import com.quavilor.unplugged.platform.android.JniTime;
import com.quavilor.unplugged.platform.android.UnpluggedApp;

import android.text.TextUtils;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public final class BridgeShadows {
    private BridgeShadows() {}

    @Implements(JniBridge.class)
    public static class ShadowJniBridge {
        @RealObject
        private JniBridge realBridge;

        @Implementation
        protected void initializeBridge(IProgressHandler phandler, boolean isClient) {
            Engine.initialize(realBridge, phandler);
        }

        @Implementation
        protected IProgressHandler setProgressHandler(IProgressHandler phandler) {
            IProgressHandler previous = Engine.progress;
            Engine.progress = phandler;
            return previous;
        }

        @Implementation
        protected static void setInternalFileChooser(boolean isAvailable) {
            Engine.internalFileChooser = isAvailable;
        }

        @Implementation
        protected void addSyncListener(Object listener) {
            Engine.LISTENERS.add(listener);
        }

        @Implementation
        protected void removeSyncListener(Object listener) {
            Engine.LISTENERS.remove(listener);
        }

        @Implementation
        protected static boolean internalReplicate() {
            Sync.replicate();
            return true;
        }

        @Implementation
        protected String translateNotesUrl(String in) {
            String rest = in.substring("notes://".length());
            int slash = rest.indexOf('/');
            String path = slash < 0 ? "/" : rest.substring(slash);
            return "http://localhost:" + UnpluggedApp.getServerPort() + path;
        }

        @Implementation
        protected String createDevServerLandingPage() {
            StringBuilder html = new StringBuilder("<html><body><h1>Databases</h1>");
            for (Object[] row : Engine.view(new File(Engine.root(), Engine.WORKSPACE), "Databases")) {
                String title = row[0].toString().isEmpty() ? row[1].toString() : row[0].toString();
                html.append("<p><a href='/").append(TextUtils.htmlEncode(row[3].toString())).append("'>")
                        .append(TextUtils.htmlEncode(title)).append("</a></p>");
            }
            return html.append("</body></html>").toString();
        }

        @Implementation
        protected void processRequest(IHttpRequest req, IHttpResponder responder) {
            String path = req.getPath();
            try {
                if (path.startsWith("/$unpfile/")) {
                    String target = Sync.redirectOf(path.substring("/$unpfile/".length()));
                    if (target == null) {
                        responder.sendNotFound(req, path);
                    } else {
                        responder.sendRedirect(req, target);
                    }
                    return;
                }
                String[] parts = path.substring(1).split("/", 2);
                File db = parts[0].isEmpty() || path.contains("..") ? null : Engine.database(parts[0]);
                if (db != null && "POST".equalsIgnoreCase(req.getMethod())) {
                    byte[] body = req.getContent();
                    Engine.addDocument(db, body == null ? new byte[0] : body);
                    responder.sendRedirect(req, path);
                    return;
                }
                if (db != null && parts.length < 2) {
                    responder.sendRedirect(req, path + "/");
                    return;
                }
                if (db == null && path.endsWith("/")) {
                    responder.sendNotFound(req, path);
                    return;
                }
                String name = parts.length < 2 ? "" : parts[1];
                if (name.isEmpty() || name.endsWith("/")) {
                    name += "index.html";
                }
                byte[] data = null;
                if (db != null && !name.startsWith("$") && new File(db, name).exists()) {
                    data = Engine.read(new File(db, name));
                }
                if (data == null) {
                    data = realBridge.loadResource(path);
                }
                if (data == null) {
                    responder.sendNotFound(req, path);
                    return;
                }
                CRC32 crc = new CRC32();
                crc.update(data);
                String etag = "\"" + Long.toHexString(crc.getValue()) + "-" + data.length + "\"";
                if (etag.equals(req.getHeader("If-None-Match"))) {
                    responder.sendNotModified(req, path);
                    return;
                }
                String type = realBridge.guessContentTypeFromName(db == null ? path : name);
                long resource = Engine.put(new DominoShadows.Resource(data, type, etag));
                try {
                    responder.sendResponse(req, new LocalResource(resource));
                } finally {
                    Engine.drop(resource);
                }
            } catch (QuavilorException e) {
                responder.sendError(req, path, e);
            }
        }
    }

    /** What a JniHttpRequest handle holds. */
    static final class HttpRequest {
        final String url;
        final String login;
        final byte[] payload;
        final Map<String, String> headers = new HashMap<String, String>();

        HttpRequest(String url, String login, byte[] payload) {
            this.url = url;
            this.login = login;
            this.payload = payload;
        }
    }

    /** What a JniHttpResponse handle holds. */
    static final class HttpResponse {
        int code;
        byte[] payload;
        final Map<String, String> headers = new HashMap<String, String>();
    }

    @Implements(JniHttpRequest.class)
    public static class ShadowJniHttpRequest {
        @Implementation
        protected static byte[] getPayload(long data) {
            return Engine.<HttpRequest>get(data).payload;
        }

        @Implementation
        protected static String getLogin(long data) {
            return Engine.<HttpRequest>get(data).login;
        }

        @Implementation
        protected static String getUrl(long data) {
            return Engine.<HttpRequest>get(data).url;
        }

        @Implementation
        protected static void getHeaders(long data, Map<String, String> onto) {
            onto.putAll(Engine.<HttpRequest>get(data).headers);
        }
    }

    @Implements(JniHttpResponse.class)
    public static class ShadowJniHttpResponse {
        @Implementation
        protected static void addHeader(long data, String key, String value) {
            Engine.<HttpResponse>get(data).headers.put(key, value);
        }

        @Implementation
        protected static void setResponseCode(long data, int code) {
            Engine.<HttpResponse>get(data).code = code;
        }

        @Implementation
        protected static void setPayload(long data, byte[] payload) {
            Engine.<HttpResponse>get(data).payload = payload;
        }
    }

    /** What a JniIntlFormat handle holds. */
    static final class Intl {
        int flags;
        int currencyDigits;
        String am, pm, currency, thousand, decimal, dateSeparator, timeSeparator;
    }

    @Implements(JniIntlFormat.class)
    public static class ShadowJniIntlFormat {
        @Implementation
        protected static void setFlags(long nPtr, int flags) {
            Engine.<Intl>get(nPtr).flags = flags;
        }

        @Implementation
        protected static void setCurrencyDigits(long nPtr, int currencyDigits) {
            Engine.<Intl>get(nPtr).currencyDigits = currencyDigits;
        }

        @Implementation
        protected static void setAm(long nPtr, String am) {
            Engine.<Intl>get(nPtr).am = am;
        }

        @Implementation
        protected static void setPm(long nPtr, String pm) {
            Engine.<Intl>get(nPtr).pm = pm;
        }

        @Implementation
        protected static void setCurrency(long nPtr, String currency) {
            Engine.<Intl>get(nPtr).currency = currency;
        }

        @Implementation
        protected static void setThousand(long nPtr, String thousand) {
            Engine.<Intl>get(nPtr).thousand = thousand;
        }

        @Implementation
        protected static void setDecimal(long nPtr, String decimal) {
            Engine.<Intl>get(nPtr).decimal = decimal;
        }

        @Implementation
        protected static void setDateSeparator(long nPtr, String dateSeparator) {
            Engine.<Intl>get(nPtr).dateSeparator = dateSeparator;
        }

        @Implementation
        protected static void setTimeSeparator(long nPtr, String timeSeparator) {
            Engine.<Intl>get(nPtr).timeSeparator = timeSeparator;
        }
    }

    /** What a JniTime handle holds: a moment as GMT date and time codes. */
    static final class Time {
        long date;
        long time;

        int field(int ordinal) {
            int hours = (int) ((date >> 24) & 0xF);
            int quarters = (int) ((date >> 28) & 0x3);
            boolean east = (date & 0x40000000L) != 0;
            boolean dst = (date & 0x80000000L) != 0;
            int zone = hours + quarters * 15 * 100;
            long offsetMillis = (hours * 60L + quarters * 15L) * 60000L * (east ? 1 : -1);
            long utc = ((date & 0xFFFFFFL) - 2440588L) * 86400000L + time * 10L;
            boolean inDst = dst && TimeZone.getDefault().inDaylightTime(new java.util.Date(utc));
            if (inDst) {
                offsetMillis += TimeZone.getDefault().getDSTSavings();
            }
            long local = utc + offsetMillis;
            LocalDateTime t = LocalDateTime.ofEpochSecond(Math.floorDiv(local, 1000L),
                    (int) Math.floorMod(local, 1000L) * 1000000, ZoneOffset.UTC);
            switch (JniTime.TimeField.values()[ordinal]) {
                case YEAR: return t.getYear();
                case MONTH: return t.getMonthValue();
                case DAY: return t.getDayOfMonth();
                case WEEKDAY: return t.getDayOfWeek().getValue() % 7 + 1;
                case HOUR: return t.getHour();
                case MINUTE: return t.getMinute();
                case SECOND: return t.getSecond();
                case HUNDREDTH: return t.getNano() / 10000000;
                case DST: return inDst ? 1 : 0;
                default: return east ? -zone : zone;
            }
        }
    }

    @Implements(JniTime.class)
    public static class ShadowJniTime {
        @Implementation
        protected static void setGmValue(long nPtr, long date, long time) {
            Time t = Engine.get(nPtr);
            t.date = date;
            t.time = time;
        }

        @Implementation
        protected static int getTimeField(long nPtr, int field) {
            return Engine.<Time>get(nPtr).field(field);
        }
    }
}
