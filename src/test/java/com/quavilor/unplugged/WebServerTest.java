/*
 * Exercises the local HTTP server that WebServerService runs on localhost:8311, mostly through
 * real HTTP connections. Before each test a crm.unp database with a title, two pages and a
 * subfolder is written and the service is created. After each test the service is destroyed,
 * unless the test already did so and cleared the field. request() turns off redirect following and
 * keeps no connection alive, so each status and Location header is seen as sent. Two checks call
 * RequestHandler directly with an unp.isRemote context attribute instead.
 */
package com.quavilor.unplugged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quavilor.unplugged.http.RequestHandler;
import com.quavilor.unplugged.http.WebThread;
import com.quavilor.unplugged.platform.android.WebServerService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class WebServerTest extends AppTest {
    private ServiceController<WebServerService> service;
    private File crm;

    @Before
    public void startServer() throws Exception {
        // Arguments alternate path and content; "sub/x.txt" makes sub a folder, which the failure
        // test requests as if it were a page.
        crm = database("crm.unp", "$Title", "Customer Relations", "index.html", "<h1>CRM</h1>",
                "style.css", "h1 {}", "sub/x.txt", "x");
        service = Robolectric.buildService(WebServerService.class).create();
    }

    @After
    public void stopServer() {
        if (service != null) {
            service.destroy();
        }
    }

    private static HttpURLConnection request(String method, String path, String ifNoneMatch, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8311" + path).openConnection();
        // Left on, the connection would follow a 302 by itself and the POST test could not see the
        // Location header.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        // Asks the server to close after each answer, so no kept-alive socket is reused between
        // requests.
        c.setRequestProperty("Connection", "close");
        if (ifNoneMatch != null) {
            c.setRequestProperty("If-None-Match", ifNoneMatch);
        }
        if (body != null) {
            // Output must be enabled before getOutputStream; writing the body turns the request
            // into one with a body.
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private static String body(HttpURLConnection c) throws IOException {
        // For statuses of 400 and above getInputStream throws, while the error pages sit in the
        // error stream.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(StreamUtils.readFully(in), StandardCharsets.UTF_8);
    }

    @Test
    public void servesADatabasePageWithTypeAndETag() throws Exception {
        HttpURLConnection page = request("GET", "/crm.unp/", null, null);
        assertEquals(200, page.getResponseCode());
        assertEquals("text/html", page.getContentType());
        assertEquals("<h1>CRM</h1>", body(page));
        String etag = page.getHeaderField("ETag");
        // Sending back the same ETag gets a 304, and any other tag gets the full page again.
        assertEquals(304, request("GET", "/crm.unp/", etag, null).getResponseCode());
        assertEquals(200, request("GET", "/crm.unp/", "\"other\"", null).getResponseCode());
        assertEquals("text/css", request("GET", "/crm.unp/style.css", null, null).getContentType());
    }

    @Test
    public void builtInResourcesComeFromTheClassPath() throws Exception {
        HttpURLConnection dojo = request("GET", "/dojo-1.5.1/dojo.js", null, null);
        assertEquals(200, dojo.getResponseCode());
        assertTrue(body(dojo).contains("1.5.1"));
    }

    @Test
    public void unknownPathGivesTheNotFoundPageWithLinks() throws Exception {
        HttpURLConnection missing = request("GET", "/crm.unp/missing.html", null, null);
        assertEquals(404, missing.getResponseCode());
        String page = body(missing);
        assertTrue(page, page.contains("/crm.unp/missing.html not found"));
        assertTrue(page, page.contains("<a href='/crm.unp'>Customer Relations</a>"));
        assertTrue(page, page.contains("<a href='unp:settings'>"));
    }

    @Test
    public void engineFailureGivesTheErrorPage() throws Exception {
        // sub is a folder in the database, which the engine fails to read as a file, giving a 500
        // page with a sync link.
        HttpURLConnection failed = request("GET", "/crm.unp/sub", null, null);
        assertEquals(500, failed.getResponseCode());
        String page = body(failed);
        assertTrue(page, page.contains("/crm.unp/sub Error"));
        assertTrue(page, page.contains("Could not read sub"));
        assertTrue(page, page.contains("<a href='unp:sync'>"));
    }

    @Test
    public void postStoresADocumentAndRedirects() throws Exception {
        HttpURLConnection post = request("POST", "/crm.unp/form", null, "name=Ann");
        assertEquals(302, post.getResponseCode());
        // After the POST the client is redirected back to the same form path.
        assertEquals("/crm.unp/form", post.getHeaderField("Location"));
        // Each POST body becomes one new file under $Documents, so exactly one exists here.
        File[] docs = new File(crm, "$Documents").listFiles();
        assertEquals(1, docs.length);
        assertEquals("name=Ann", new String(java.nio.file.Files.readAllBytes(docs[0].toPath())));
    }

    @Test
    public void remoteClientsNeedTheDevelopmentServer() throws Exception {
        // Both fields are private, so they are read by reflection from the running service's
        // thread.
        Field thread = WebServerService.class.getDeclaredField("webThread");
        thread.setAccessible(true);
        Field allow = WebThread.class.getDeclaredField("allowRemote");
        allow.setAccessible(true);
        WebThread web = (WebThread) thread.get(service.get());
        assertFalse(allow.getBoolean(web));
        // Committing the preference flips the flag on the thread that is already running, without
        // a restart.
        prefs().edit().putString("unp.development.server", "Yes").commit();
        assertTrue(allow.getBoolean(web));

        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        BasicHttpContext context = new BasicHttpContext();
        context.setAttribute("unp.isRemote", true);
        database("notes.unp", "$Title", "Заметки");
        // A remote request for "/" gets a landing page that links each database by its $Title,
        // including the non-ASCII one.
        new RequestHandler(bridge()).handle(new BasicHttpRequest("GET", "/"), response, context);
        String landing = new String(EntityUtils.toByteArray(response.getEntity()), StandardCharsets.UTF_8);
        assertTrue(landing, landing.contains("<a href='/crm.unp/'>Customer Relations</a>"));
        assertTrue(landing, landing.contains(">Заметки</a>"));
    }

    @Test
    public void stoppingTheServiceEndsTheServer() throws Exception {
        service.destroy();
        service = null;
        try {
            // With the service destroyed nothing listens on 8311, so the connection is refused.
            new java.net.Socket("localhost", 8311).close();
            fail("server still answers");
        } catch (ConnectException expected) {
            // closed
        }
    }
}
