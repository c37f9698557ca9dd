package com.garmevan.musictune;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity with its real Bridge and calls plugins as the web UI does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeCase.NoServiceWorkers.class, BridgeCase.Page.class})
public abstract class BridgeCase {

    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Keeps every script the app asks the WebView to run. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();
        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) { scripts.add(script); }
            super.evaluateJavascript(script, callback);
        }
    }

    protected MainActivity activity;
    private int ids;

    @Before public void startApp() throws Exception {
        // Each test has a new Application: drop the singletons built on the one before.
        for (Class<?> c : new Class<?>[] {SmbRepo.class, LocalRepo.class, TagReader.class, PlayerHolder.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("INSTANCE");
            f.setAccessible(true);
            if (f.get(null) instanceof PlayerHolder) ((PlayerHolder) f.get(null)).player().release();
            f.set(null, null);
        }
        PlaybackExtras.sleep.clear();
        Page.scripts.clear();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After public void stopApp() {
        PlayerHolder.get(activity).player().stop();
        idle(50);
    }

    /** Runs the main looper and lets the app's threads work for about ms milliseconds. */
    protected static void idle(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(2); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Posts a call message; returns its callback id. */
    protected String post(String plugin, String method, JSONObject options) throws Exception {
        String id = String.valueOf(++ids);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", plugin).put("methodName", method)
                .put("options", options == null ? new JSONObject() : options);
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        return id;
    }

    /** The first reply sent to the page for callback id that matches, within 30 s. */
    protected JSONObject reply(String id, Predicate<JSONObject> match) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            synchronized (Page.scripts) {
                for (int s = 0; s < Page.scripts.size(); s++) {
                    String js = Page.scripts.get(s);
                    if (!js.startsWith("window.Capacitor.fromNative(")) continue;
                    JSONObject r = new JSONObject(js.substring(28, js.length() - 1));
                    if (id.equals(r.optString("callbackId")) && match.test(r)) {
                        Page.scripts.remove(s);
                        return r;
                    }
                }
            }
            idle(10);
        }
        throw new AssertionError("no reply for " + id);
    }

    /** Calls plugin.method and returns the reply: success, and data or error. */
    protected JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        return reply(post(plugin, method, options), r -> true);
    }

    /** The data of a call that must succeed. */
    protected JSONObject ok(String plugin, String method, JSONObject options) throws Exception {
        JSONObject r = call(plugin, method, options);
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.optJSONObject("data") == null ? new JSONObject() : r.getJSONObject("data");
    }

    /** The rejection message of a call that must fail. */
    protected String rejected(String plugin, String method, JSONObject options) throws Exception {
        JSONObject r = call(plugin, method, options);
        assertTrue(r.toString(), !r.getBoolean("success"));
        return r.getJSONObject("error").getString("message");
    }

    /** Registers a page listener for a MusicTune event; its events reply to the returned id. */
    protected String listen(String event) throws Exception {
        String id = post("MusicTune", "addListener", new JSONObject().put("eventName", event));
        ok("MusicTune", "init", null); // the plugin thread has handled addListener once this answers
        return id;
    }

    protected static JSONObject o(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** A 16-bit mono 8 kHz PCM WAV of the given length with an optional RIFF INFO title. */
    protected static byte[] wav(int seconds, String title) {
        int data = seconds * 16000;
        byte[] info = title == null ? new byte[0] : chunk("LIST", concat("INFO".getBytes(), chunk("INAM", (title + "\0").getBytes())));
        ByteBuffer b = ByteBuffer.allocate(44 + info.length + data).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + info.length + data).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put(info).put("data".getBytes()).putInt(data);
        return b.array();
    }

    protected static byte[] chunk(String id, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(8 + body.length + (body.length & 1)).order(ByteOrder.LITTLE_ENDIAN);
        return b.put(id.getBytes()).putInt(body.length).put(body).array();
    }

    protected static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** An ID3v2.3 tag with title, artist, album and TLEN, then a few frame bytes. */
    protected static byte[] mp3(String title, String artist, String album, long ms) {
        byte[] frames = concat(id3("TIT2", title), id3("TPE1", artist), id3("TALB", album), id3("TLEN", "" + ms));
        int n = frames.length;
        return concat(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (n >> 7), (byte) (n & 0x7F)},
                frames, new byte[64]);
    }

    /** size bytes ending in an ID3v1 tag with title, artist and album. */
    protected static byte[] id3v1(int size, String title, String artist, String album) {
        ByteBuffer b = ByteBuffer.allocate(size).position(size - 128).put("TAG".getBytes());
        for (String s : new String[] {title, artist, album}) b.put(java.util.Arrays.copyOf(s.getBytes(), 30));
        return b.array();
    }

    private static byte[] id3(String id, String text) {
        byte[] body = concat(new byte[1], text.getBytes());
        return ByteBuffer.allocate(10 + body.length).put(id.getBytes()).putInt(body.length)
                .putShort((short) 0).put(body).array();
    }

    /** A Vorbis comment block: vendor, then KEY=value comments. */
    protected static byte[] comments(String... kv) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer head = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(4).put("test".getBytes()).putInt(kv.length);
        out.write(head.array(), 0, 12);
        for (String c : kv) {
            byte[] b = concat(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(c.length()).array(), c.getBytes());
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    /** Writes data to dir/path, making its folders. */
    protected static void write(File dir, String path, byte[] data) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /** Writes WAVs of the given seconds to Music/ on the primary volume; returns their track objects. */
    protected static JSONArray tracks(int seconds, String... names) throws Exception {
        JSONArray out = new JSONArray();
        for (String name : names) {
            write(Environment.getExternalStorageDirectory(), "Music/" + name, wav(seconds, null));
            out.put(o("sid", "local", "path", "Music/" + name, "title", name));
        }
        return out;
    }

    /** Idles until the shared player reaches the playback state. */
    protected void awaitPlayer(int state) {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && PlayerHolder.get(activity).player().getPlaybackState() != state; ) idle(10);
        assertTrue("player state " + state, PlayerHolder.get(activity).player().getPlaybackState() == state);
    }
}
