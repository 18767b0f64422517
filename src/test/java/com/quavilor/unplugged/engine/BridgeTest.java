/*
 * Exercises the Java services that JniBridge offers the native engine, with the engine's side
 * replaced by Robolectric shadows whose records Engine keeps under long handles. HTTP tests run a
 * JDK HttpServer on a loopback port and pass request and response records through bridge.doHttp.
 * Time tests switch the default time zone and read the bridge's codes back through a JniTime
 * record. The other tests cover properties, the data folder, temp and uploaded files, content
 * types, platform strings, RFC 2822 dates, bundled resources and asset test files.
 */
package com.quavilor.unplugged.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.quavilor.QuavilorException;
import com.quavilor.unplugged.AppTest;
import com.quavilor.unplugged.BuildInfo;
import com.quavilor.unplugged.platform.android.JniBridge;
import com.quavilor.unplugged.platform.android.JniHttpRequest;
import com.quavilor.unplugged.platform.android.JniHttpResponse;
import com.quavilor.unplugged.platform.android.JniIntlFormat;
import com.quavilor.unplugged.platform.android.JniTime;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** The bridge's services to the engine. */
public class BridgeTest extends AppTest {

    /**
     * Stores the request record and an empty response record in Engine to get handles, then wraps
     * those handles in the Jni classes that doHttp takes. doHttp reports through the shadowed
     * JniHttpResponse setters, so code, headers and payload are read straight off the returned
     * record. A null post becomes a null payload, not an empty one.
     */
    private static BridgeShadows.HttpResponse doHttp(JniBridge bridge, String url, String login, String post) {
        BridgeShadows.HttpRequest request = new BridgeShadows.HttpRequest(url, login,
                post == null ? null : post.getBytes(StandardCharsets.UTF_8));
        // Every request carries X-Asked so that the /echo reply shows request headers being passed
        // on.
        request.headers.put("X-Asked", "yes");
        BridgeShadows.HttpResponse answer = new BridgeShadows.HttpResponse();
        bridge.doHttp(new JniHttpRequest(Engine.put(request)), new JniHttpResponse(Engine.put(answer)));
        return answer;
    }

    /** Answers /<encoding> with "hello" so encoded; /echo with what it was sent. */
    private static HttpServer server() throws Exception {
        // Port 0 lets the system choose a free port, which the test reads back through
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            if (path.equals("/echo")) {
                // The echo reply is the method, the Authorization header, the X-Asked header and
                // the body, joined by spaces; a missing header prints as null.
                body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization") + " "
                        + exchange.getRequestHeaders().getFirst("X-Asked") + " "
                        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes();
            } else if (path.equals("/gzip-base64")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(body);
                }
                body = Base64.getEncoder().encode(zipped.toByteArray());
                exchange.getResponseHeaders().set("X-TMS-Encoding", "gzip, base64");
            } else if (path.equals("/empty")) {
                // A 204 status with length -1 sends no body at all, and the test expects an empty
                // payload rather than null.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            } else if (path.length() > 1) {
                exchange.getResponseHeaders().set("X-TMS-Encoding", path.substring(1));
                body = Base64.getEncoder().encode(body);
            }
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            // Only the bare root gets 404, which the test uses to check the message for a failed
            // status.
            exchange.sendResponseHeaders(path.equals("/") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void doHttpSendsTheLoginAndBodyAndUndoesEncodings() throws Exception {
        HttpServer server = server();
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            BridgeShadows.HttpResponse echo = doHttp(bridge(), base + "/echo", "ann:pw", "a=1");
            // A login and a body give a POST with basic authentication of ann:pw. The next check
            // shows that an empty login sends no Authorization header and no body gives a GET.
            assertEquals("POST Basic YW5uOnB3 yes a=1", new String(echo.payload));
            assertEquals(200, echo.code);
            // The JDK server stores header names with only the first letter capitalized, so
            // Content-Type arrives as Content-type.
            assertEquals("text/plain", echo.headers.get("Content-type"));
            assertEquals("GET null yes ", new String(doHttp(bridge(), base + "/echo", "", null).payload));
            assertEquals("hello", new String(doHttp(bridge(), base + "/base64", null, null).payload));
            // "gzip, base64" has to be undone in reverse order, base64 first and then gunzip, to
            // get hello back.
            assertEquals("hello", new String(doHttp(bridge(), base + "/gzip-base64", null, null).payload));
            BridgeShadows.HttpResponse empty = doHttp(bridge(), base + "/empty", null, null);
            assertEquals(204, empty.code);
            assertEquals(0, empty.payload.length);
            try {
                doHttp(bridge(), base + "/rot13", null, null);
                fail("unknown encoding taken");
            } catch (QuavilorException e) {
                assertEquals("Error reading " + base + "/rot13: unrecognized encoding rot13", e.getMessage());
            }
            try {
                doHttp(bridge(), base + "/", null, null);
                fail("404 taken");
            } catch (QuavilorException e) {
                assertEquals("Error Not Found opening " + base + "/", e.getMessage());
            }
            // A QuavilorException built with a null message reports its class name instead.
            assertEquals(QuavilorException.class.getName(), new QuavilorException(null).getMessage());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Sets the default zone only for these checks and restores it in finally, so later tests run
     * in the zone they started with.
     */
    private static void assertTimeCodes(String zone, int zoneCode, int dst) {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        try {
            JniBridge bridge = Engine.bridge;
            // The bridge gives the zone code and the daylight-saving flag as a pair. The date and
            // time codes from currentTimeDate are then loaded into a JniTime record, and each
            // field is compared with Calendar's view of now.
            assertArrayEquals(new int[] { zoneCode, dst }, bridge.currentTimeZone());
            Calendar now = Calendar.getInstance();
            long[] codes = bridge.currentTimeDate();
            JniTime time = Engine.withHandle(new JniTime(), new BridgeShadows.Time());
            time.setGmValue(codes[1], codes[0]);
            assertEquals(now.get(Calendar.YEAR), time.getTimeField(JniTime.TimeField.YEAR));
            // Calendar counts months from 0 and JniTime from 1. Weekdays match, with Sunday as 1
            // in both.
            assertEquals(now.get(Calendar.MONTH) + 1, time.getTimeField(JniTime.TimeField.MONTH));
            assertEquals(now.get(Calendar.DAY_OF_MONTH), time.getTimeField(JniTime.TimeField.DAY));
            assertEquals(now.get(Calendar.DAY_OF_WEEK), time.getTimeField(JniTime.TimeField.WEEKDAY));
            assertEquals(now.get(Calendar.HOUR_OF_DAY), time.getTimeField(JniTime.TimeField.HOUR));
            // One minute of slack allows for the clock moving on between Calendar.getInstance and
            // currentTimeDate.
            assertEquals(now.get(Calendar.MINUTE), time.getTimeField(JniTime.TimeField.MINUTE), 1);
            assertEquals(zoneCode, time.getTimeField(JniTime.TimeField.ZONE));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void timeAndZoneCodesReadBackThroughJniTime() {
        // Called for its side effect of starting the bridge before assertTimeCodes reads
        // Engine.bridge.
        bridge();
        // A zone code is the hours plus 100 times the extra minutes, negated east of UTC. Kolkata
        // at +5:30 gives -(5 + 3000) = -3005, St. John's at -3:30 gives 3003, Berlin gives -1 and
        // Chicago gives 6. The second value is 1 for zones that observe daylight saving, whatever
        // the current date.
        assertTimeCodes("Asia/Kolkata", -3005, 0);
        assertTimeCodes("America/St_Johns", 3003, 1);
        assertTimeCodes("Europe/Berlin", -1, 1);
        assertTimeCodes("America/Chicago", 6, 1);
        assertTimeCodes("UTC", 0, 0);
    }

    @Test
    public void intlSettingsFollowTheLocale() {
        // JniIntlFormat keeps the handle of the record registered here. getIntlSettings fills that
        // record through the shadow setters, and the same record is fetched back to read the
        // fields.
        JniIntlFormat intl = Engine.withHandle(new JniIntlFormat(), new BridgeShadows.Intl());
        bridge().getIntlSettings(intl);
        BridgeShadows.Intl f = Engine.get(Engine.handleOf(intl));
        // The values follow the US English locale the tests run in: month-day-year order, slash
        // and colon separators, AM, a decimal point and a comma for thousands.
        assertEquals(JniIntlFormat.DATE_MDY, f.flags);
        assertEquals("/", f.dateSeparator);
        assertEquals(":", f.timeSeparator);
        assertEquals("AM", f.am);
        assertEquals(".", f.decimal);
        assertEquals(",", f.thousand);
    }

    @Test
    public void propertiesTakeEffect() {
        JniBridge bridge = bridge();
        // The internal file chooser stays off until a min and max are set, and the range 21 to 99
        // turns it on.
        assertFalse(Engine.isInternalFileChooser());
        bridge.setProperty(JniBridge.OPTION_FCHOOSER_MIN, "21");
        bridge.setProperty(JniBridge.OPTION_FCHOOSER_MAX, "99");
        assertTrue(Engine.isInternalFileChooser());
        bridge.setProperty(JniBridge.OPTION_LOG_LEVEL, "1");
        assertEquals(1, Engine.logLevel);
        bridge.setProperty("custom", "x");
        // Setting null removes the property, so getProperty falls back to the default it is given.
        bridge.setProperty("custom", null);
        assertEquals("gone", bridge.getProperty("custom", "gone"));
        String id = bridge.getDeviceIdentifier();
        // The identifier is 36 characters long and is the same on every call.
        assertEquals(36, id.length());
        assertEquals(id, bridge.getDeviceIdentifier());
    }

    @Test
    public void filesOfTheDataFolder() throws Exception {
        JniBridge bridge = bridge();
        String data = bridge.getDataDirectory();
        String nested = data + "/crm.unp/sub/a.txt";
        // createPathForFile creates the missing crm.unp and sub folders, which the write needs.
        bridge.createPathForFile(nested);
        Files.write(new File(nested).toPath(), "a".getBytes());
        assertTrue(bridge.fileExists(nested));
        // listFiles returns paths relative to the data folder with slash separators, and these
        // include the workspace's $Version file, which exists before the test runs.
        assertTrue(Arrays.asList(bridge.listFiles()).containsAll(Arrays.asList("crm.unp/sub/a.txt", "unpws.unp/$Version")));
        assertTrue(bridge.fileRemove(nested));
        assertFalse(bridge.fileExists(nested));

        // The temp file keeps the original extension, even for a name with a space or an empty
        // body. Its bytes can be read back through a file URI, and a URI to a missing file gives
        // null.
        String temp = bridge.createTempFile("photo.jpg", new byte[] { 1, 2 });
        assertTrue(temp.endsWith("jpg"));
        assertTrue(bridge.createTempFile("scan report.pdf", new byte[0]).endsWith(".pdf"));
        assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(new File(temp).toPath()));
        assertArrayEquals(new byte[] { 1, 2 }, bridge.getUploadedFileData(Uri.fromFile(new File(temp)).toString()));
        assertNull(bridge.getUploadedFileData(Uri.fromFile(new File(data, "none")).toString()));
    }

    @Test
    public void namesTypesStringsAndDates() {
        JniBridge bridge = bridge();
        assertEquals("image/png", bridge.guessContentTypeFromName("logo.png"));
        // A bare name with no dot is still recognized and taken as its own extension.
        assertEquals("text/html", bridge.guessContentTypeFromName("html"));
        assertEquals("Logging in\u2026", bridge.getPlatformString(JniBridge.PLATFORM_STR_LOGGING_IN));
        assertEquals("Please wait\u2026", bridge.getPlatformString(JniBridge.PLATFORM_STR_PLEASE_WAIT));
        // An unknown string id comes back as the id in double angle brackets instead of failing.
        assertEquals("<<1002>>", bridge.getPlatformString(1002));
        assertEquals(BuildInfo.getVersion() + "(" + BuildInfo.getBuildId() + ")", bridge.getVersion());
        assertArrayEquals(new String[] { "en", "US", "" }, bridge.getLocale());

        // The regex checks only the format, because the day, time and offset depend on the default
        // zone. Parsing the date back drops the half second, and text that is not a date parses to
        // 0.0.
        String date = bridge.formatRFC2822Date(1234567890.5);
        assertTrue(date, date.matches("\\w{3}, \\d\\d \\w{3} 2009 \\d\\d:\\d\\d:\\d\\d [+-]\\d{4}"));
        assertEquals(1234567890.0, bridge.parseRFC2822Date(date), 0.0);
        assertEquals(0.0, bridge.parseRFC2822Date("yesterday"), 0.0);
        // Bundled resources are found by their path; this checks the first 8 bytes of dojo.js. A
        // missing resource gives null.
        assertArrayEquals("var dojo".getBytes(), Arrays.copyOf(bridge.loadResource("dojo-1.5.1/dojo.js"), 8));
        assertNull(bridge.loadResource("dojo-1.5.1/none.js"));
    }

    @Test
    public void xspTagTestFilesComeFromTheAssets() {
        JniBridge bridge = bridge();
        // The asset list comes back in no set order, so it is sorted first. A file that does not
        // exist reads as an empty string.
        Object[] files = bridge.getXspTagTestFiles();
        Arrays.sort(files);
        assertArrayEquals(new Object[] { "testdata/xsp/tags/button.xsp", "testdata/xsp/text.xsp" }, files);
        assertEquals("<xp:button value=\"OK\"/>\n", bridge.readXspTagTestFile("testdata/xsp/tags/button.xsp"));
        assertEquals("", bridge.readXspTagTestFile("testdata/xsp/none.xsp"));
    }
}
