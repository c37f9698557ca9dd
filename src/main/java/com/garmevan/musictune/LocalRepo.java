/*
 * Maps volume ids to root folders on the device and answers browse and read requests against them
 * as JSON. Every path request goes through file(), which rebuilds the id-to-root map on each call
 * and joins the SmbRepo.clean form of the path onto the root, so an unknown id fails with "Unknown
 * storage volume". list and scan skip names SmbRepo.hidden accepts, scan keeps only names
 * SmbRepo.isAudio accepts, and readText and head read file bytes. One instance per process is
 * kept, holding the application context.
 */
package com.garmevan.musictune;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device's own storage volumes, browsed by the same rules as SmbRepo's shares. A volume id
 * starts with "local" and holds only letters, digits and '-', since it travels as a URI host.
 */
public class LocalRepo {

  private static LocalRepo INSTANCE;

  /**
   * Creates the instance lazily under the class lock; the contexts of later callers are ignored.
   */
  public static LocalRepo get(Context context) {
    synchronized (LocalRepo.class) {
      if (INSTANCE == null) {
        INSTANCE = new LocalRepo(context);
      }
      return INSTANCE;
    }
  }

  public static boolean isLocal(String id) {
    return id != null && id.startsWith("local");
  }

  private final Context app;

  private LocalRepo(Context context) {
    app = context.getApplicationContext();
  }

  /**
   * Volume id to root folder: "local" is primary shared storage, "local-<uuid>" a removable
   * volume, found above the app's own folder on it.
   */
  private Map<String, File> roots() {
    Map<String, File> roots = new LinkedHashMap<>();
    roots.put("local", Environment.getExternalStorageDirectory());
    // Entry 0 is the app's folder on primary storage, already mapped to "local", so the loop
    // starts at 1; entries for unavailable volumes can be null.
    File[] dirs = app.getExternalFilesDirs(null);
    for (int i = 1; dirs != null && i < dirs.length; i++) {
      if (dirs[i] == null) {
        continue;
      }
      String dir = dirs[i].getAbsolutePath();
      // For an app folder such as /storage/1A2B-3C4D/Android/data/pkg/files the cut yields
      // /storage/1A2B-3C4D and the id "local-1a2b-3c4d"; without an /Android/ segment the app
      // folder itself becomes the root. When two roots reduce to the same id, only the later one
      // is kept.
      int cut = dir.indexOf("/Android/");
      File root = cut > 0 ? new File(dir.substring(0, cut)) : dirs[i];
      roots.put("local-" + root.getName().toLowerCase(Locale.US).replaceAll("[^a-z0-9-]", ""),
          root);
    }
    return roots;
  }

  public JSONArray volumes() throws Exception {
    JSONArray array = new JSONArray();
    for (Map.Entry<String, File> volume : roots().entrySet()) {
      // Null or unreadable roots are left out of the list, yet file() still resolves their ids.
      if (volume.getValue() == null || !volume.getValue().canRead()) {
        continue;
      }
      JSONObject value = new JSONObject();
      value.put("id", volume.getKey());
      value.put("name", "local".equals(volume.getKey())
          ? "Internal storage" : "Removable storage " + volume.getValue().getName());
      value.put("kind", "local");
      array.put(value);
    }
    return array;
  }

  public File file(String id, String path) throws Exception {
    File root = roots().get(id);
    if (root == null) {
      throw new Exception("Unknown storage volume");
    }
    return new File(root, SmbRepo.clean(path));
  }

  public JSONObject list(String id, String path) throws Exception {
    String relative = SmbRepo.clean(path);
    // listFiles gives null for a missing or unreadable folder, which yields an empty entry list
    // rather than an error; entry order is whatever the file system returns.
    File[] entries = file(id, relative).listFiles();
    JSONArray array = new JSONArray();
    if (entries != null) {
      for (File entry : entries) {
        String name = entry.getName();
        if (SmbRepo.hidden(name)) {
          continue;
        }
        JSONObject value = new JSONObject();
        value.put("name", name);
        value.put("dir", entry.isDirectory());
        // Paths come back relative to the volume root: folder "M" and name "a.mp3" give "M/a.mp3",
        // with no leading slash at the root.
        value.put("path", relative.isEmpty() ? name : relative + "/" + name);
        if (!entry.isDirectory()) {
          value.put("size", entry.length());
        }
        array.put(value);
      }
    }
    JSONObject result = new JSONObject();
    result.put("path", relative);
    result.put("entries", array);
    return result;
  }

  public JSONObject scan(String id, String path, boolean recursive) throws Exception {
    JSONArray tracks = new JSONArray();
    walk(id, SmbRepo.clean(path), recursive, tracks, 0);
    JSONObject result = new JSONObject();
    result.put("tracks", tracks);
    return result;
  }

  // Same bounds as SmbRepo.walk: 12 levels, 5000 tracks checked on entry, files before folders.
  private void walk(String id, String path, boolean recursive, JSONArray out, int depth)
      throws Exception {
    if (depth > 12 || out.length() > 5000) {
      return;
    }
    File[] entries = file(id, path).listFiles();
    if (entries == null) {
      return;
    }
    List<String> subfolders = new ArrayList<>();
    for (File entry : entries) {
      String name = entry.getName();
      if (SmbRepo.hidden(name)) {
        continue;
      }
      String child = path.isEmpty() ? name : path + "/" + name;
      if (entry.isDirectory()) {
        // Subfolders are queued only when recursive; nested calls always pass true, so the flag
        // matters only at the top level.
        if (recursive) {
          subfolders.add(child);
        }
      } else if (SmbRepo.isAudio(name)) {
        JSONObject track = new JSONObject();
        track.put("name", name);
        track.put("path", child);
        track.put("size", entry.length());
        out.put(track);
      }
    }
    // Subfolders are walked in listFiles order, after every track of this folder is already in
    // out.
    for (String subfolder : subfolders) {
      walk(id, subfolder, true, out, depth + 1);
    }
  }

  public String readText(String id, String path) throws Exception {
    File file = file(id, path);
    // Folders and missing paths both fail here with "not found".
    if (!file.isFile()) {
      throw new Exception("not found");
    }
    try (InputStream input = new FileInputStream(file)) {
      return SmbRepo.text(input);
    }
  }

  /** The first max bytes of the file, fewer when it is shorter. */
  public byte[] head(String id, String path, int max) throws Exception {
    try (InputStream input = new FileInputStream(file(id, path))) {
      byte[] data = new byte[max];
      int length = 0;
      int read;
      // read may return fewer bytes than asked, so the loop keeps filling until max bytes or end
      // of stream; a 100-byte file with max 4096 ends in a 100-byte copy.
      while (length < max && (read = input.read(data, length, max - length)) > 0) {
        length += read;
      }
      return Arrays.copyOf(data, length);
    }
  }
}
