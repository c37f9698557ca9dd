/*
 * Keeps one registry of SMB servers for the process, stored as a JSON array in shared preferences,
 * builds one jCIFS context per server id and caches it, and turns a server id plus a relative path
 * into smb URLs and SmbFile handles. list, scan and readText all go through file, which combines
 * url with the cached context from ctx. saveServer and deleteServer rewrite the stored list and
 * drop the cached context, so the next access rebuilds it from the new settings. test builds a
 * throwaway context from unsaved form values. Static helpers clean paths, spot audio files,
 * describe errors and decode text.
 */
package com.garmevan.musictune;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps jCIFS-ng for SMB access from an Android client.
 *
 * When the account is blank, guest credentials are tested by opening the share; if that is
 * refused for authentication reasons, anonymous credentials are used instead.
 */
public class SmbRepo {

  /**
   * Created lazily under the class lock; the first caller's context is used only to reach the
   * application's preferences.
   */
  private static SmbRepo INSTANCE;

  public static SmbRepo get(Context context) {
    synchronized (SmbRepo.class) {
      if (INSTANCE == null) {
        INSTANCE = new SmbRepo(context);
      }
      return INSTANCE;
    }
  }

  private final SharedPreferences prefs;
  /**
   * Keyed by each object's "id"; the objects kept here, passwords included, are the ones written
   * back by persist.
   */
  private final Map<String, JSONObject> servers = new HashMap<>();
  /**
   * One context per server id, built on first use by ctx and removed whenever that server is saved
   * or deleted.
   */
  private final Map<String, CIFSContext> ctxCache = new HashMap<>();

  private SmbRepo(Context context) {
    prefs = context.getApplicationContext()
        .getSharedPreferences("musictune_servers", Context.MODE_PRIVATE);
    loadServers();
  }

  /** Probes the share with the given credentials; only an authentication failure counts as
   * not working. */
  private boolean authWorks(CIFSContext probe, JSONObject server) {
    // exists() on the share root forces a connection with these credentials; any non-auth error,
    // such as an unreachable host, still returns true and selects guest credentials.
    try {
      new SmbFile("smb://" + server.getString("host") + "/"
          + server.getString("share") + "/", probe).exists();
      return true;
    } catch (SmbAuthException authException) {
      return false;
    } catch (Exception shareException) {
      // Other failures are not treated as an auth failure.
      return true;
    }
  }

  private CIFSContext buildContext(JSONObject server) throws Exception {
    Properties props = new Properties();
    boolean smb1 = server.optBoolean("smb1", false);
    // SMB1 only when forced; otherwise the SMB2/3 range 202..311.
    props.setProperty("jcifs.smb.client.minVersion", smb1 ? "SMB1" : "SMB202");
    props.setProperty("jcifs.smb.client.maxVersion", "SMB311");
    // DFS referrals are disabled.
    props.setProperty("jcifs.smb.client.dfs.disabled", "true");
    // Names are resolved only through DNS.
    props.setProperty("jcifs.resolveOrder", "DNS");
    // Timeouts are in milliseconds: 10 s to connect, 45 s on the socket, 30 s for a response and
    // 60 s for a session.
    props.setProperty("jcifs.smb.client.connTimeout", "10000");
    props.setProperty("jcifs.smb.client.soTimeout", "45000");
    props.setProperty("jcifs.smb.client.responseTimeout", "30000");
    props.setProperty("jcifs.smb.client.sessionTimeout", "60000");
    props.setProperty("jcifs.smb.client.listSize", "65535");
    // Optional IPC signing is not enforced.
    props.setProperty("jcifs.smb.client.ipcSigningEnforced", "false");

    // The base context carries no credentials; the with* calls below derive credentialed contexts
    // from it.
    CIFSContext cif = new BaseContext(new PropertyConfiguration(props));
    String user = server.optString("user", "").trim();
    String pass = server.optString("pass", "");
    String domain = server.optString("domain", "").trim();
    // A blank user first tries guest credentials against the share and falls back to anonymous
    // only when that probe reports an authentication failure.
    if (user.isEmpty()) {
      CIFSContext guest = cif.withGuestCrendentials();
      if (authWorks(guest, server)) {
        return guest;
      }
      return cif.withAnonymousCredentials();
    }
    // An empty domain is passed as null.
    String dom = domain.isEmpty() ? null : domain;
    return cif.withCredentials(new NtlmPasswordAuthenticator(dom, user, pass));
  }

  /**
   * Example: "\Music\Album\" becomes "Music/Album" and null becomes ""; doubled slashes inside the
   * path stay, and url skips the empty segments they produce.
   */
  public static String clean(String path) {
    if (path == null) {
      return "";
    }
    String value = path.replace('\\', '/');
    while (value.startsWith("/")) {
      value = value.substring(1);
    }
    while (value.endsWith("/")) {
      value = value.substring(0, value.length() - 1);
    }
    return value;
  }

  /**
   * A cache miss runs buildContext while the lock is held, including the guest probe over the
   * network.
   */
  private CIFSContext ctx(String serverId) throws Exception {
    synchronized (this) {
      CIFSContext cached = ctxCache.get(serverId);
      if (cached != null) {
        return cached;
      }
      JSONObject server = servers.get(serverId);
      if (server == null) {
        throw new Exception("Unknown network share");
      }
      CIFSContext created = buildContext(server);
      ctxCache.put(serverId, created);
      return created;
    }
  }

  /** Describes the exception and its causes, up to four levels deep, so the cause chain stays
   * visible. */
  public static String describe(Throwable problem) {
    if (problem == null) {
      return "unknown error";
    }
    StringBuilder message = new StringBuilder();
    Throwable current = problem;
    int depth = 0;
    // Example: an IOException "Open failed" caused by an SmbException "x" gives "IOException: Open
    // failed <- SmbException: x"; causes beyond the fourth are left out.
    while (current != null && depth < 4) {
      if (message.length() > 0) {
        message.append(" <- ");
      }
      String detail = current.getMessage();
      message.append(current.getClass().getSimpleName());
      if (detail != null && !detail.isEmpty()) {
        message.append(": ").append(detail);
      }
      current = current.getCause();
      depth++;
    }
    return message.toString();
  }

  /**
   * Example: "Song.FLAC" gives "flac", "Song" gives "", and ".hidden" gives "hidden".
   */
  public static String ext(String name) {
    int dot = name.lastIndexOf('.');
    return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
  }

  /** Dot-prefixed entries and entries named @eaDir are skipped in listings and scans. */
  static boolean hidden(String name) {
    return name.startsWith(".") || name.equalsIgnoreCase("@eaDir");
  }

  /** File extensions treated as audio. */
  public static final String[] AUDIO = {
      "mp3", "flac", "m4a", "aac", "ogg", "oga", "opus", "wav", "wma",
      "mp4", "m4b", "aif", "aiff", "ape", "mpc"
  };

  public static boolean isAudio(String name) {
    String extension = ext(name);
    for (String allowed : AUDIO) {
      if (allowed.equals(extension)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A parse error or an entry without "id" stops loading at that point, keeping the entries
   * already read.
   */
  private void loadServers() {
    servers.clear();
    String json = prefs.getString("servers", "[]");
    try {
      JSONArray list = new JSONArray(json);
      for (int pos = 0; pos < list.length(); pos++) {
        JSONObject server = list.getJSONObject(pos);
        servers.put(server.getString("id"), server);
      }
    } catch (Exception ignored) {}
  }

  /**
   * Order follows HashMap iteration, so the stored order is not kept; apply writes in the
   * background.
   */
  private void persist() {
    JSONArray array = new JSONArray();
    for (JSONObject server : servers.values()) {
      array.put(server);
    }
    prefs.edit().putString("servers", array.toString()).apply();
  }

  /**
   * Depth is capped at 12, and the 5000 check runs only on entry, so one large folder can push the
   * total past 5000. Tracks in a folder are added before its subfolders are walked.
   */
  private void walk(String serverId, String path, boolean recursive, JSONArray out, int depth)
      throws Exception {
    if (depth > 12 || out.length() > 5000) {
      return;
    }
    SmbFile[] entries = file(serverId, path, true).listFiles();
    if (entries == null) {
      return;
    }
    List<SmbFile> subfolders = new ArrayList<>();
    for (SmbFile entry : entries) {
      String name = entry.getName();
      // jCIFS names directories with a trailing slash, which is how they are told apart here.
      boolean isDir = name.endsWith("/");
      if (isDir) {
        name = name.substring(0, name.length() - 1);
      }
      if (hidden(name)) {
        continue;
      }
      if (isDir) {
        if (recursive) {
          subfolders.add(entry);
        }
      } else if (isAudio(name)) {
        JSONObject track = new JSONObject();
        track.put("name", name);
        track.put("path", path.isEmpty() ? name : path + "/" + name);
        try {
          // A size that cannot be read is stored as 0 instead of dropping the track.
          track.put("size", entry.length());
        } catch (Exception ignoredSize) {
          track.put("size", 0);
        }
        out.put(track);
      }
    }
    for (SmbFile subfolder : subfolders) {
      String name = subfolder.getName();
      if (name.endsWith("/")) {
        name = name.substring(0, name.length() - 1);
      }
      walk(serverId, path.isEmpty() ? name : path + "/" + name, true, out, depth + 1);
    }
  }

  public void deleteServer(String serverId) {
    synchronized (this) {
      servers.remove(serverId);
      ctxCache.remove(serverId);
      persist();
    }
  }

  /**
   * Fails with "Unknown network share" through url when the id is not registered.
   */
  public SmbFile file(String serverId, String path, boolean isDirectory) throws Exception {
    return new SmbFile(url(serverId, path, isDirectory), ctx(serverId));
  }

  /**
   * Returns the cleaned path and the visible entries; only files carry a size.
   */
  public JSONObject list(String serverId, String path) throws Exception {
    String relative = clean(path);
    SmbFile[] entries = file(serverId, relative, true).listFiles();
    JSONArray array = new JSONArray();
    if (entries != null) {
      for (SmbFile entry : entries) {
        String name = entry.getName();
        boolean isDirectory = name.endsWith("/");
        if (isDirectory) {
          name = name.substring(0, name.length() - 1);
        }
        if (hidden(name)) {
          continue;
        }
        JSONObject value = new JSONObject();
        value.put("name", name);
        value.put("dir", isDirectory);
        value.put("path", relative.isEmpty() ? name : relative + "/" + name);
        if (!isDirectory) {
          try {
            value.put("size", entry.length());
          } catch (Exception ignoredSize) {
            value.put("size", 0);
          }
        }
        array.put(value);
      }
    }
    JSONObject result = new JSONObject();
    result.put("path", relative);
    result.put("entries", array);
    return result;
  }

  /**
   * Each server is copied through a toString round trip, so removing the password does not touch
   * the stored object; hasPass reports whether one is stored.
   */
  public JSONArray listServersForUi() {
    synchronized (this) {
      JSONArray array = new JSONArray();
      for (JSONObject server : servers.values()) {
        try {
          JSONObject safe = new JSONObject(server.toString());
          safe.remove("pass");
          safe.put("hasPass", server.optString("pass", "").length() > 0);
          array.put(safe);
        } catch (Exception ignored) {}
      }
      return array;
    }
  }

  public String readText(String serverId, String path) throws Exception {
    SmbFile file = file(serverId, path, false);
    if (!file.exists()) {
      throw new Exception("not found");
    }
    try (InputStream input = new SmbFileInputStream(file)) {
      return text(input);
    }
  }

  /** Reads up to about 512 KiB of text and decodes it; LocalRepo reads by the same rules. */
  static String text(InputStream input) throws Exception {
    ByteArrayOutputStream collected = new ByteArrayOutputStream();
    byte[] chunk = new byte[16384];
    int read;
    // The loop stops at the first chunk that takes the total past 512 KiB, so up to one extra 16
    // KiB chunk can be kept.
    while ((read = input.read(chunk)) > 0) {
      collected.write(chunk, 0, read);
      if (collected.size() > 512 * 1024) {
        break;
      }
    }
    byte[] bytes = collected.toByteArray();
    boolean cut = collected.size() > 512 * 1024;
    // A BOM decides the encoding; otherwise UTF-8 if it decodes cleanly, else windows-1250.
    if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB
        && (bytes[2] & 0xFF) == 0xBF) {
      return new String(bytes, 3, bytes.length - 3, "UTF-8");
    }
    if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
      return new String(bytes, 2, bytes.length - 2, "UTF-16LE");
    }
    String utf8 = new String(bytes, "UTF-8");
    // A read cut at the cap may end inside a character; only that end is dropped.
    int bad = utf8.indexOf('\uFFFD');
    // Example: a cut read whose first replacement character falls in the last three characters is
    // trimmed there; a replacement character earlier in the text, or in text that was not cut,
    // switches the whole buffer to windows-1250.
    if (cut && bad >= 0 && bad >= utf8.length() - 3) {
      return utf8.substring(0, bad);
    }
    return bad >= 0 ? new String(bytes, "windows-1250") : utf8;
  }

  /**
   * A blank password for a known id keeps the stored one unless the object has a clearPass key;
   * the passed object itself is changed and stored.
   */
  public void saveServer(JSONObject server) throws Exception {
    synchronized (this) {
      String serverId = server.optString("id", "");
      if (serverId.isEmpty()) {
        throw new Exception("server id missing");
      }
      JSONObject previous = servers.get(serverId);
      if (previous != null && server.optString("pass", "").isEmpty()
          && previous.optString("pass", "").length() > 0 && !server.has("clearPass")) {
        server.put("pass", previous.getString("pass"));
      }
      servers.put(serverId, server);
      // Drops the cached context so the next access uses the new host, share and credentials.
      ctxCache.remove(serverId);
      persist();
    }
  }

  /**
   * Walks from the cleaned path at depth 0 and wraps the flat track list in a "tracks" field.
   */
  public JSONObject scan(String serverId, String path, boolean recursive) throws Exception {
    JSONArray tracks = new JSONArray();
    walk(serverId, clean(path), recursive, tracks, 0);
    JSONObject result = new JSONObject();
    result.put("tracks", tracks);
    return result;
  }

  /**
   * Returns the stored object itself, so a caller that changes it changes the registry entry.
   */
  public JSONObject server(String serverId) {
    synchronized (this) {
      return servers.get(serverId);
    }
  }

  /**
   * Connection test. Accepts the form's own values (including an unsaved password), builds a
   * context from them and lists the share and the configured root folder.
   */
  public JSONObject test(JSONObject form) {
    JSONObject result = new JSONObject();
    try {
      String id = form.optString("id", "");
      synchronized (this) {
        JSONObject saved = servers.get(id);
        // The saved password is written into the caller's form object itself.
        if (saved != null && form.optString("pass", "").isEmpty() && !form.has("clearPass")) {
          // A blank password for an existing share means the saved one is used, unless the form
          // carries clearPass.
          form.put("pass", saved.optString("pass", ""));
        }
      }
      String host = form.optString("host", "").trim();
      String share = clean(form.optString("share", ""));
      String root = clean(form.optString("root", ""));
      if (host.isEmpty() || share.isEmpty()) {
        result.put("ok", false);
        result.put("message", "Host and share name are required");
        return result;
      }
      // Builds a fresh context that is never cached, so testing does not change the contexts in
      // use, and closes it once the test is done.
      CIFSContext cif = buildContext(form);
      try {
        String rootUrl = "smb://" + host + "/" + share + "/";
        int inShare;
        try {
          // A failure at the share root ends the test here and is reported apart from a bad start
          // folder.
          SmbFile listing = new SmbFile(rootUrl, cif);
          SmbFile[] entries = listing.listFiles();
          inShare = entries == null ? 0 : entries.length;
        } catch (Exception shareError) {
          result.put("ok", false);
          result.put("message", "Cannot open \\\\" + host + "\\" + share + " — " + describe(shareError));
          return result;
        }
        if (root.isEmpty()) {
          result.put("ok", true);
          result.put("entries", inShare);
          result.put("message", "Connected — " + inShare + " item(s) in the share");
          return result;
        }
        try {
          SmbFile listing = new SmbFile(rootUrl + root + "/", cif);
          SmbFile[] entries = listing.listFiles();
          result.put("ok", true);
          result.put("entries", entries == null ? 0 : entries.length);
          result.put("message", "Connected — " + (entries == null ? 0 : entries.length)
              + " item(s) in /" + root);
        } catch (Exception folderError) {
          result.put("ok", false);
          // badRoot marks the case where the share works but the start folder does not.
          result.put("badRoot", true);
          result.put("message", "The share \"" + share + "\" works (" + inShare
              + " items), but it has no folder \"" + root + "\" inside it. Clear the start folder.");
        }
      } finally {
        cif.close();
      }
    } catch (Exception ex) {
      try {
        result.put("ok", false);
        result.put("message", describe(ex));
      } catch (Exception ignored) {
      }
    }
    return result;
  }

  public String url(String serverId, String path, boolean isDirectory) throws Exception {
    JSONObject server = server(serverId);
    if (server == null) {
      throw new Exception("Unknown network share");
    }
    StringBuilder url = new StringBuilder("smb://");
    url.append(server.getString("host")).append('/').append(clean(server.getString("share")))
        .append('/');
    String relative = clean(path);
    if (!relative.isEmpty()) {
      for (String segment : relative.split("/")) {
        if (!segment.isEmpty()) {
          url.append(segment).append('/');
        }
      }
      if (!isDirectory) {
        url.setLength(url.length() - 1);
      }
    }
    return url.toString();
  }
}
