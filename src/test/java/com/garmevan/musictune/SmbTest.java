/*
 * Runs the MusicTune SMB commands against a live samba server whose host, shares, credentials and
 * guest directory come from environment variables. Files are written into the guest share's local
 * directory with put, then read back over SMB through saveServer, list, scan, readText, meta and
 * testServer, or directly through SmbDataSource. needsServer fails each test at the start when
 * SMB_HOST is unset.
 */
package com.garmevan.musictune;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.media3.datasource.DataSpec;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Against the samba server that build/test.sh starts on 127.0.0.1. */
public class SmbTest extends BridgeCase {
    /**
     * Read once when the class loads. Any of these may be null, and only HOST is checked before
     * the tests run.
     */
    static final String HOST = env("SMB_HOST"), GUEST = env("SMB_GUEST_SHARE"), PRIVATE = env("SMB_PRIVATE_SHARE"),
            USER = env("SMB_USER"), PASS = env("SMB_PASS");

    private static String env(String name) {
        return System.getenv(name);
    }

    /**
     * Writes through the local filesystem into SMB_GUEST_DIR, so the file is put in place without
     * going through SMB.
     */
    private static void put(String path, byte[] data) throws Exception {
        write(new File(env("SMB_GUEST_DIR")), path, data);
    }

    /**
     * Sends testServer with the given key/value pairs and returns the reply. The assertions below
     * expect a failed login or bad root as ok false with a message, not as a rejection.
     */
    private JSONObject test(Object... kv) throws Exception {
        return ok("MusicTune", "testServer", o(kv));
    }

    @Before public void needsServer() {
        assertNotNull("SMB_HOST unset: run the tests through build/test.sh", HOST);
    }

    /**
     * The listing must report hasPass without a pass field. Saving again with an empty pass must
     * still let testServer log in by id, so the stored pass is expected to survive. After the
     * delete only local entries remain, and a save without an id is rejected.
     */
    @Test public void savedServers() throws Exception {
        ok("MusicTune", "saveServer", o("id", "nas", "host", HOST, "share", PRIVATE, "user", USER, "pass", PASS));
        JSONObject nas = ok("MusicTune", "listServers", null).getJSONArray("servers").getJSONObject(0);
        assertEquals("nas|smb|true|false", nas.getString("id") + "|" + nas.getString("kind") + "|"
                + nas.getBoolean("hasPass") + "|" + nas.has("pass"));
        ok("MusicTune", "saveServer", o("id", "nas", "host", HOST, "share", PRIVATE, "user", USER, "pass", ""));
        assertTrue(test("id", "nas", "host", HOST, "share", PRIVATE, "user", USER).getBoolean("ok"));
        ok("MusicTune", "deleteServer", o("id", "nas"));
        JSONArray servers = ok("MusicTune", "listServers", null).getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) assertEquals("local", servers.getJSONObject(i).getString("kind"));
        assertTrue(rejected("MusicTune", "saveServer", o("host", HOST)).endsWith("server id missing"));
    }

    @Test public void connectionTests() throws Exception {
        put("t1.mp3", new byte[1]);
        put("Dir/t2.mp3", new byte[1]);
        // Guest access uses an empty user. The entry count must equal the number of items in the
        // guest directory, which includes t1.mp3 and Dir.
        JSONObject guest = test("host", HOST, "share", GUEST, "user", "");
        assertTrue(guest.toString(), guest.getBoolean("ok"));
        assertEquals(new File(env("SMB_GUEST_DIR")).list().length, guest.getInt("entries"));
        assertTrue(test("host", HOST, "share", PRIVATE, "user", USER, "pass", PASS).getBoolean("ok"));
        // A wrong password gives ok false, and the message carries the server's "Logon failure"
        // text.
        JSONObject wrong = test("host", HOST, "share", PRIVATE, "user", USER, "pass", "wrong");
        assertFalse(wrong.getBoolean("ok"));
        assertTrue(wrong.getString("message"), wrong.getString("message").contains("Logon failure"));
        // root names a folder inside the share: Dir exists and passes, while Nope sets badRoot.
        assertTrue(test("host", HOST, "share", GUEST, "root", "Dir").getBoolean("ok"));
        assertTrue(test("host", HOST, "share", GUEST, "root", "Nope").getBoolean("badRoot"));
        // A blank host counts as missing.
        assertEquals("Host and share name are required", test("host", " ", "share", GUEST).getString("message"));
    }

    /**
     * Listing Album must give 3 entries out of 01.mp3, cover.jpg, CD2 and .x.mp3; only the count
     * is fixed. The recursive scan must return exactly 01.mp3 then CD2/02.wav, leaving out
     * cover.jpg and the dot-file.
     */
    @Test public void browseScanReadAndTags() throws Exception {
        put("Album/01.mp3", mp3("First", "Band", "Record", 4000));
        put("Album/cover.jpg", new byte[4]);
        put("Album/CD2/02.wav", wav(1, null));
        put("Album/.x.mp3", new byte[4]);
        // The text is stored in windows-1250, and readText must decode it back to the same string.
        put("notes.txt", "Příliš žluťoučký".getBytes("windows-1250"));
        ok("MusicTune", "saveServer", o("id", "g", "host", HOST, "share", GUEST));
        JSONArray entries = ok("MusicTune", "list", o("serverId", "g", "path", "Album")).getJSONArray("entries");
        assertEquals(3, entries.length());
        JSONArray tracks = ok("MusicTune", "scan", o("serverId", "g", "path", "Album", "recursive", true)).getJSONArray("tracks");
        assertEquals("Album/01.mp3 Album/CD2/02.wav", tracks.getJSONObject(0).getString("path") + " " + tracks.getJSONObject(1).getString("path"));
        assertEquals(2, tracks.length());
        assertEquals("Příliš žluťoučký", ok("MusicTune", "readText", o("serverId", "g", "path", "notes.txt")).getString("text"));
        JSONObject m = ok("MusicTune", "meta", o("serverId", "g", "path", "Album/01.mp3"));
        assertEquals("First|Band|Record|4000", m.getString("title") + "|" + m.getString("artist") + "|"
                + m.getString("album") + "|" + m.getLong("durationMs"));
        // A file built by id3v1 must still yield title, artist and album.
        put("Old/v1.mp3", id3v1(300000, "Old song", "Old band", "Old disc"));
        m = ok("MusicTune", "meta", o("serverId", "g", "path", "Old/v1.mp3"));
        assertEquals("Old song|Old band|Old disc", m.getString("title") + "|" + m.getString("artist") + "|" + m.getString("album"));
    }

    /**
     * Each byte is (i * 13) cut to a byte, so a wrong offset shows up as a mismatch. Opening at
     * 1000 with length 5000 returns 5000, and reading into a 6000-byte buffer until read returns 0
     * or less must yield exactly bytes 1000 to 5999. The static counters must record this as 5000
     * bytes in one read.
     */
    @Test public void streamsRangesAndCountsReads() throws Exception {
        byte[] data = new byte[300000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 13);
        put("S/track one.wav", data);
        put("S/empty.wav", new byte[0]);
        ok("MusicTune", "saveServer", o("id", "g", "host", HOST, "share", GUEST));
        // BYTES and READS are static, so they are reset before this source is used.
        SmbDataSource.resetCounters();
        SmbDataSource src = new SmbDataSource(activity);
        assertEquals(5000, src.open(new DataSpec(SmbDataSource.uriFor("g", "S/track one.wav"), 1000, 5000)));
        byte[] got = new byte[6000];
        int n = 0, r;
        while ((r = src.read(got, n, got.length - n)) > 0) n += r;
        src.close();
        assertEquals(5000, n);
        assertArrayEquals(Arrays.copyOfRange(data, 1000, 6000), Arrays.copyOf(got, 5000));
        assertEquals(5000, SmbDataSource.BYTES.get());
        assertEquals(1, SmbDataSource.READS.get());
        try {
            // Opening a zero-length file must throw an IOException whose message mentions empty.
            src.open(new DataSpec(SmbDataSource.uriFor("g", "S/empty.wav")));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().contains("empty"));
        }
    }
}
