/*
 * Covers two groups of MusicTune commands: storage permission status and requests under
 * Robolectric shadows, and the http command against a local HttpServer that echoes each request.
 * Permission state is changed by granting permissions on the shadow application. Requests are
 * checked through the shadow activity's last permission request and its next started activity.
 */
package com.garmevan.musictune;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class StorageHttpTest extends BridgeCase {

    @Test public void storagePermissionJobs() throws Exception {
        // Robolectric knows no external volume unless told.
        ShadowEnvironment.addExternalDir("sdcard");
        // Without READ_MEDIA_AUDIO the status shows granted false and canAskAllFiles true;
        // granting the permission flips granted.
        JSONObject s = ok("MusicTune", "storageStatus", null);
        assertFalse(s.getBoolean("granted"));
        assertTrue(s.getBoolean("canAskAllFiles"));
        shadowOf(activity.getApplication()).grantPermissions("android.permission.READ_MEDIA_AUDIO");
        assertTrue(ok("MusicTune", "storageStatus", null).getBoolean("granted"));

        // requestStorage must ask for READ_MEDIA_AUDIO alone, and openAllFilesAccess must open the
        // all-files settings screen for this package.
        ok("MusicTune", "requestStorage", null);
        assertArrayEquals(new String[] {"android.permission.READ_MEDIA_AUDIO"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        ok("MusicTune", "openAllFilesAccess", null);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.garmevan.musictune", settings.getDataString());
    }

    @Test public void httpRequestsForThePage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below. The handler answers
        // /missing with 404 and any other path with 200 and a body of method, X-Key header and
        // request body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), "UTF-8");
            boolean found = !x.getRequestURI().getPath().equals("/missing");
            byte[] out = (found ? x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("X-Key") + " " + body
                    : "no such page").getBytes("UTF-8");
            x.sendResponseHeaders(found ? 200 : 404, out.length);
            try (OutputStream o = x.getResponseBody()) { o.write(out); }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            JSONObject r = ok("MusicTune", "http", o("url", base + "/a"));
            // With no header and no body the echo is "GET null ", because getFirst gives null for
            // an absent header and the empty body leaves a trailing space.
            assertEquals("200 GET null ", r.getInt("status") + " " + r.getString("data"));
            // The method is sent as lowercase post, yet the server must see POST.
            r = ok("MusicTune", "http", o("url", base + "/b", "method", "post", "body", "x=1",
                    "headers", o("X-Key", "k1")));
            assertEquals("200 POST k1 x=1", r.getInt("status") + " " + r.getString("data"));
            // A 404 comes back as a normal reply with status and body, not as a rejection.
            r = ok("MusicTune", "http", o("url", base + "/missing"));
            assertEquals("404 no such page", r.getInt("status") + " " + r.getString("data"));
        } finally {
            server.stop(0);
        }
        // A call without a url must be rejected.
        assertTrue(rejected("MusicTune", "http", null).endsWith("url missing"));
    }
}
