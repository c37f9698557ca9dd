/*
 * Exposes native music features to the WebView through a Capacitor plugin named MusicTune. load
 * fetches the shared SMB repo, local repo, tag reader and player holder, and forwards player state
 * and errors to listeners as "state" and "error" events. Repository, tag and HTTP calls go through
 * runInBackground on a three-thread pool. Player and queue calls go through runOnUiThread on the
 * main looper. Both helpers resolve the PluginCall when the work returns and reject it with
 * SmbRepo.describe on any Throwable, while the storage methods report and request read access and
 * All Files access according to the Android version.
 */
package com.garmevan.musictune;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// The Capacitor bridge. Repo work runs off the UI thread and resolves/rejects
// the PluginCall; the PlayerHolder singleton is driven on the UI thread.
@CapacitorPlugin(name = "MusicTune")
public class MusicTunePlugin extends Plugin {

    /**
     * Set in load so the static fireMenu can reach the live plugin; it stays null until Capacitor
     * loads the plugin.
     */
    private static MusicTunePlugin INSTANCE;

    private SmbRepo repo;
    private LocalRepo local;
    private TagReader tags;
    private PlayerHolder holder;
    /**
     * Three threads, so up to three background jobs can run at once and finish in any order
     * relative to each other.
     */
    private final ExecutorService ioExecutor =
            Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper; runOnUiThread, the permission methods and the player warm-up all
     * post through it.
     */
    private final Handler main =
            new Handler(Looper.getMainLooper());

    /**
     * Runs once when Capacitor creates the plugin: it fetches the helpers for the app context and
     * installs the event bridge before posting the player warm-up.
     */
    @Override public void load() {
        INSTANCE = this;
        repo = SmbRepo.get(getContext());
        local = LocalRepo.get(getContext());
        tags = TagReader.get(getContext());
        holder = PlayerHolder.get(getContext());
        holder.setEvents(new PlayerHolder.Events() {
            // A null state goes out as an empty object, and a failure while converting drops that
            // one event without reaching the WebView.
            @Override public void onState(JSONObject s) {
                try {
                    notifyListeners("state",
                            JSObject.fromJSONObject(safe(s)));
                } catch (Exception ignored) {}
            }
            @Override public void onError(String m) {
                JSObject o = new JSObject();
                // A null message is replaced by a fixed text, so listeners always receive a
                // string.
                o.put("message", m == null
                        ? "playback error" : m);
                notifyListeners("error", o);
            }
        });
        // Warm the player on the UI thread.
        main.post(new Runnable() {
            @Override public void run() {
                try { holder.player(); } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * The tag flush is queued before shutdown, and shutdown still runs tasks already queued, so
     * the flush executes after any pending jobs.
     */
    @Override protected void handleOnDestroy() {
        super.handleOnDestroy();
        ioExecutor.execute(new Runnable() {
            @Override public void run() { tags.flush(); }
        });
        ioExecutor.shutdown();
    }

    /** Sends a "menu" event to the WebView; false when no plugin is loaded. */
    public static boolean fireMenu() {
        // The static is read once into a local, so the null check and the notify use the same
        // instance.
        MusicTunePlugin p = INSTANCE;
        if (p == null) return false;
        p.notifyListeners("menu", new JSObject());
        return true;
    }

    /** Reports that the plugin is available. */
    @PluginMethod public void init(PluginCall call) {
        JSObject r = new JSObject();
        r.put("ok", true);
        call.resolve(r);
    }

    // -- repos, off the UI thread ------------------------------------

    @PluginMethod public void clearCache(PluginCall call) {
        // Empties the tag reader's cache; returning null makes the call resolve with an empty
        // object.
        runInBackground(call, new Job() {
            public JSObject run() throws Exception {
                tags.clear();
                return null;
            }
        });
    }

    @PluginMethod public void deleteServer(PluginCall call) {
        runInBackground(call, new Job() {
            public JSObject run() throws Exception {
                // An absent id is passed on as an empty string.
                repo.deleteServer(call.getString("id", ""));
                return null;
            }
        });
    }

    @PluginMethod public void flush(PluginCall call) {
        runInBackground(call, new Job() {
            public JSObject run() throws Exception {
                tags.flush(); return null;
            }
        });
    }

    // Plain HTTP request for the WebView; the response body is read up to
    // about 2 MB and returned as UTF-8 text with the status code.
    @PluginMethod public void http(PluginCall call) {
        runInBackground(call, new Job() {
            public JSObject run() throws Exception {
                // Stays empty when the connection offers no body stream.
                String data = "";
                String url = call.getString("url", "");
                String method = call.getString("method", "GET");
                String body = call.getString("body", null);
                JSObject headers = call.getObject("headers");
                // "url" defaults to empty, so a missing or empty url rejects the call before any
                // connection is opened.
                if (url == null || url.isEmpty()) {
                    throw new Exception("url missing");
                }
                HttpURLConnection conn =
                        (HttpURLConnection) new URL(url).openConnection();
                JSObject r;
                try {
                    // A null method falls back to GET; the name is upper-cased with Locale.US, so
                    // "post" becomes "POST" whatever the device locale is.
                    conn.setRequestMethod(method != null
                            ? method.toUpperCase(Locale.US) : "GET");
                    conn.setConnectTimeout(12000);
                    conn.setReadTimeout(25000);
                    conn.setInstanceFollowRedirects(true);
                    // Asks for an unencoded body, because the raw bytes are decoded straight to
                    // text; it is set before the caller's headers, which can replace it.
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    if (headers != null) {
                        Iterator<String> keys = headers.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Each value is read with optString and sent in its string form.
                            conn.setRequestProperty(key, headers.optString(key));
                        }
                    }
                    // A body is sent only when it is non-empty, with a fixed length equal to its
                    // UTF-8 byte count: "héllo" is 5 characters but 6 bytes.
                    if (body != null && !body.isEmpty()) {
                        conn.setDoOutput(true);
                        byte[] bytes = body.getBytes("UTF-8");
                        conn.setFixedLengthStreamingMode(bytes.length);
                        try (OutputStream out = conn.getOutputStream()) {
                            out.write(bytes);
                        }
                    }
                    // Sends the request if it has not gone out yet and waits for the status line.
                    int status = conn.getResponseCode();
                    InputStream in;
                    // 2xx and 3xx statuses read the normal stream and all others read the error
                    // stream, which can be null and then leaves data empty.
                    if (status >= 200 && status < 400) {
                        in = conn.getInputStream();
                    } else {
                        in = conn.getErrorStream();
                    }
                    if (in != null) {
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        byte[] chunk = new byte[8192];
                        // Reads 8 KB chunks until end of stream or until the buffer passes
                        // 2,000,000 bytes. The size check runs after each write, so the buffer can
                        // hold up to 2,008,192 bytes.
                        do {
                            int n = in.read(chunk);
                            if (n <= 0) break;
                            buf.write(chunk, 0, n);
                        } while (buf.size() <= 2000000);
                        in.close();
                        // The whole buffer is decoded as UTF-8, whatever charset the response
                        // declares.
                        data = new String(buf.toByteArray(), "UTF-8");
                    }
                    r = new JSObject();
                    r.put("status", status);
                    r.put("data", data);
                } finally {
                    // Releases the connection whether the request succeeded or threw.
                    conn.disconnect();
                }
                return r;
            }
        });
    }

    @PluginMethod public void list(PluginCall call) {
        runInBackground(call, new Job() {
            public JSObject run() throws Exception {
                String id = call.getString("serverId", "");
                String path = call.getString("path", "");
                // LocalRepo.isLocal on the server id picks the local volume repo or the SMB repo;
                // either result is passed through unchanged.
                return JSObject.fromJSONObject(LocalRepo.isLocal(id)
                        ? local.list(id, path) : repo.list(id, path));
            }
        });
    }

    @PluginMethod public void listServers(PluginCall call) {
        runInBackground(call, new Job() {
            public JSObject run() throws Exception {
                JSONArray out = new JSONArray();
                // Each SMB entry is tagged kind "smb" in place, and local volumes are appended
                // after them as returned, so SMB servers always come first.
                JSONArray smb = repo.listServersForUi();
                for (int i = 0; i < smb.length(); i++) {
                    JSONObject c = smb.getJSONObject(i);
                    c.put("kind", "smb");
                    out.put(c);
                }
                JSONArray vols = local.volumes();
                for (int i = 0; i < vols.length(); i++)
                    out.put(vols.getJSONObject(i));
                JSObject r = new JSObject();
                // Built from the serialized text to turn the org.json array into a Capacitor
                // JSArray.
                r.put("servers", new JSArray(out.toString()));
                return r;
            }
        });
    }

    @PluginMethod public void meta(PluginCall call) {
        runInBackground(call, new Job() {
            public JSObject run() throws Exception {
                // Tag reads always go through tags.read with the SMB repo, whatever the server id
                // is.
                return JSObject.fromJSONObject(tags.read(repo,
                        call.getString("serverId", ""),
                        call.getString("path", "")));
            }
        });
    }

    // Batch tag read for a whole folder in one call. Items answer in request
    // order.
    @PluginMethod public void metaBatch(PluginCall call) {
        runInBackground(call, new Job() {
            public JSObject run() throws Exception {
                String id = call.getString("serverId", "");
                JSArray paths = call.getArray("paths");
                JSONArray items = new JSONArray();
                // A missing "paths" array resolves with an empty items list.
                if (paths != null) {
                    for (int i = 0; i < paths.length(); i++) {
                        // optString falls back to "" for an index with no value, so items stay
                        // aligned with paths: for ["a", "", "b"] there are three items and the
                        // middle one is empty. A read that throws on any path rejects the whole
                        // batch.
                        String path = paths.optString(i, "");
                        // An empty path yields an empty item instead of a read.
                        items.put(path.isEmpty()
                                ? new JSONObject()
                                : tags.read(repo, id, path));
                    }
                }
                JSObject r = new JSObject();
                r.put("items", new JSArray(items.toString()));
                return r;
            }
        });
    }

    @PluginMethod public void readText(PluginCall call) {
        runInBackground(call, new Job() {
            public JSObject run() throws Exception {
                String id = call.getString("serverId", "");
                String path = call.getString("path", "");
                JSObject r = new JSObject();
                // Uses the same local-or-SMB switch on the server id as list.
                r.put("text", LocalRepo.isLocal(id)
                        ? local.readText(id, path)
                        : repo.readText(id, path));
                return r;
            }
        });
    }

    @PluginMethod public void saveServer(PluginCall call) {
        runInBackground(call, new Job() {
            public JSObject run() throws Exception {
                // Save the raw call data, minus "hasPass".
                JSONObject conn =
                        new JSONObject(call.getData().toString());
                conn.remove("hasPass");
                repo.saveServer(conn);
                JSObject r = new JSObject();
                // Answers with the "id" field of the object after saveServer, or an empty string
                // when it has none.
                r.put("id", conn.optString("id"));
                return r;
            }
        });
    }

    @PluginMethod public void scan(PluginCall call) {
        runInBackground(call, new Job() {
            public JSObject run() throws Exception {
                String id = call.getString("serverId", "");
                String path = call.getString("path", "");
                boolean rec =
                        Boolean.TRUE.equals(call.getBoolean("recursive", false));
                JSONObject r = LocalRepo.isLocal(id)
                        ? local.scan(id, path, rec)
                        : repo.scan(id, path, rec);
                return JSObject.fromJSONObject(r);
            }
        });
    }

    @PluginMethod public void testServer(PluginCall call) {
        runInBackground(call, new Job() {
            public JSObject run() throws Exception {
                // Passes a fresh copy of all call data to the SMB test and returns its result.
                return JSObject.fromJSONObject(repo.test(
                        new JSONObject(call.getData().toString())));
            }
        });
    }

    // -- player (ExoPlayer), on the UI thread -----------------------

    @PluginMethod public void setQueue(PluginCall call) {
        // Arguments are read on the calling thread before posting. Only the holder call runs on
        // the main thread, and the call resolves after setQueue returns.
        final JSArray items = call.getArray("tracks");
        final int index = call.getInt("index", 0);
        final int positionMs = call.getInt("positionMs", 0);
        final boolean shouldPlay =
                Boolean.TRUE.equals(call.getBoolean("play", false));
        final String repeat = call.getString("repeat", "off");
        final boolean shuffle =
                Boolean.TRUE.equals(call.getBoolean("shuffle", false));
        runOnUiThread(call, new Runnable() {
            @Override public void run() {
                holder.setQueue(items, index, positionMs, shouldPlay,
                        repeat, shuffle);
            }
        });
    }

    @PluginMethod public void play(PluginCall call) {
        runOnUiThread(call, new Runnable() {
            @Override public void run() { holder.play(); }
        });
    }

    @PluginMethod public void pause(PluginCall call) {
        runOnUiThread(call, new Runnable() {
            @Override public void run() { holder.pause(); }
        });
    }

    @PluginMethod public void toggle(PluginCall call) {
        runOnUiThread(call, new Runnable() {
            @Override public void run() { holder.toggle(); }
        });
    }

    @PluginMethod public void stop(PluginCall call) {
        runOnUiThread(call, new Runnable() {
            @Override public void run() { holder.stop(); }
        });
    }

    @PluginMethod public void next(PluginCall call) {
        runOnUiThread(call, new Runnable() {
            @Override public void run() { holder.next(); }
        });
    }

    @PluginMethod public void prev(PluginCall call) {
        runOnUiThread(call, new Runnable() {
            @Override public void run() { holder.prev(); }
        });
    }

    @PluginMethod public void seek(PluginCall call) {
        // The position is read as an int and widened to long for holder.seek.
        final long ms = call.getInt("positionMs", 0);
        runOnUiThread(call, new Runnable() {
            @Override public void run() { holder.seek(ms); }
        });
    }

    @PluginMethod public void jump(PluginCall call) {
        final int index = call.getInt("index", 0);
        runOnUiThread(call, new Runnable() {
            @Override public void run() { holder.jump(index); }
        });
    }

    @PluginMethod public void setRepeat(PluginCall call) {
        // The mode string is passed to applyRepeat as given, "off" when absent.
        final String repeat = call.getString("mode", "off");
        runOnUiThread(call, new Runnable() {
            @Override public void run() { holder.applyRepeat(repeat); }
        });
    }

    @PluginMethod public void setShuffle(PluginCall call) {
        final boolean on =
                Boolean.TRUE.equals(call.getBoolean("on", false));
        runOnUiThread(call, new Runnable() {
            @Override public void run() { holder.setShuffle(on); }
        });
    }

    @PluginMethod public void storageStatus(PluginCall call) {
        JSObject r = new JSObject();
        // "granted" reflects the runtime read permission for this SDK level, from
        // storagePermission.
        boolean legacy = getContext()
                .checkSelfPermission(storagePermission())
                == PackageManager.PERMISSION_GRANTED;
        boolean allFiles = hasAllFilesPermission();
        // Below Android 11, allFiles is reported true and canAskAllFiles false. From Android 11
        // on, a declared but ungranted permission yields allFiles false and canAskAllFiles true.
        r.put("granted", legacy);
        // Android 11+: true only when MANAGE_EXTERNAL_STORAGE is declared
        // and granted.
        r.put("allFiles", Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                || (allFiles && Environment.isExternalStorageManager()));
        // False where the manifest does not declare All Files access.
        r.put("canAskAllFiles",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && allFiles);
        call.resolve(r);
    }

    // Does the installed manifest declare MANAGE_EXTERNAL_STORAGE?
    private boolean hasAllFilesPermission() {
        try {
            // Reads the app's own requested permissions; any failure counts as not declared.
            PackageInfo pi = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(),
                            PackageManager.GET_PERMISSIONS);
            if (pi.requestedPermissions == null) return false;
            for (String p : pi.requestedPermissions) {
                if (Manifest.permission.MANAGE_EXTERNAL_STORAGE
                        .equals(p)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    // Opens "All files access" for this app (Android 11+).
    @PluginMethod public void openAllFilesAccess(PluginCall call) {
        // Runs on the main thread; below Android 11 no screen opens, but the call still resolves.
        main.post(new Runnable() {
            @Override public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Intent i = new Intent(
                                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                Uri.parse("package:" + getContext()
                                        .getPackageName()));
                        // Needed because the plugin context may not be an activity.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // If no screen handles the per-app action, startActivity throws and the
                        // general list opens instead. A failure there reaches the outer catch and
                        // rejects the call.
                        try {
                            getContext().startActivity(i);
                        } catch (Exception e) {
                            // Fall back to the global list.
                            Intent g = new Intent(
                                    Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            g.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getContext().startActivity(g);
                        }
                    }
                    call.resolve();
                } catch (Throwable t) {
                    call.reject(SmbRepo.describe(t));
                }
            }
        });
    }

    @PluginMethod public void setNormalize(PluginCall call) {
        // The mode number defaults to 0 and is passed through unchanged.
        final int mode = call.getInt("mode", 0);
        runOnUiThread(call, new Runnable() {
            @Override public void run() {
                PlayerHolder.get(getContext()).setNormalize(mode);
            }
        });
    }

    @PluginMethod public void queueAdd(PluginCall call) {
        // A missing "tracks" array reaches the holder as null.
        final JSArray items = call.getArray("tracks");
        runOnUiThread(call, new Runnable() {
            @Override public void run() { holder.add(items); }
        });
    }

    @PluginMethod public void queueInsert(PluginCall call) {
        final int index = call.getInt("index", 0);
        final JSArray items = call.getArray("tracks");
        runOnUiThread(call, new Runnable() {
            @Override public void run() { holder.insert(index, items); }
        });
    }

    @PluginMethod public void queueMove(PluginCall call) {
        // Both indexes default to 0 when absent.
        final int from = call.getInt("from", 0);
        final int to = call.getInt("to", 0);
        runOnUiThread(call, new Runnable() {
            @Override public void run() { holder.move(from, to); }
        });
    }

    @PluginMethod public void queueRemove(PluginCall call) {
        final int index = call.getInt("index", 0);
        runOnUiThread(call, new Runnable() {
            @Override public void run() { holder.remove(index); }
        });
    }

    // Shows the system storage permission prompt and resolves right away,
    // without waiting for the user's answer.
    @PluginMethod public void requestStorage(PluginCall call) {
        main.post(new Runnable() {
            @Override public void run() {
                try {
                    // With no activity attached, no prompt appears, yet the call still resolves.
                    if (getActivity() != null) {
                        getActivity().requestPermissions(
                                new String[] { storagePermission() },
                                7301);
                    }
                    call.resolve();
                } catch (Throwable t) {
                    call.reject(SmbRepo.describe(t));
                }
            }
        });
    }

    // ---------------------------------------------------------------

    private String storagePermission() {
        // From Android 13 (TIRAMISU) audio reads need READ_MEDIA_AUDIO; older versions use
        // READ_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_AUDIO
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * Turns a null state into an empty object so the event conversion never sees null.
     */
    private static JSONObject safe(JSONObject o) {
        return o == null ? new JSONObject() : o;
    }

    /**
     * Returns the resolve payload, or null for an empty one, and may throw anything.
     */
    private interface Job { JSObject run() throws Exception; }

    /**
     * The call resolves or rejects on the pool thread. A null result resolves with an empty
     * object, and every Throwable, errors included, rejects with the SmbRepo.describe text.
     */
    private void runInBackground(final PluginCall call, final Job job) {
        ioExecutor.execute(new Runnable() {
            @Override public void run() {
                try {
                    JSObject r = job.run();
                    call.resolve(r == null ? new JSObject() : r);
                } catch (Throwable t) {
                    call.reject(SmbRepo.describe(t));
                }
            }
        });
    }

    /**
     * The plugin method returns before the body runs. The call resolves with no data once the body
     * finishes on the main thread, and a throw rejects it.
     */
    private void runOnUiThread(final PluginCall call,
                              final Runnable body) {
        main.post(new Runnable() {
            @Override public void run() {
                try {
                    body.run();
                    call.resolve();
                } catch (Throwable t) {
                    call.reject(SmbRepo.describe(t));
                }
            }
        });
    }
}
