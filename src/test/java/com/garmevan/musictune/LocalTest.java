/*
 * Drives local-volume features through the real bridge: files are written under primary external
 * storage, which LocalRepo maps to "local", and MusicTune plugin methods are then called as the
 * page calls them. The tests cover the volume entry, folder listing and scanning, text decoding,
 * tag reading with its cache file, and streaming a local file through SmbDataSource without
 * touching its SMB counters. names joins one key of each result object with spaces, so assertions
 * on it also check order.
 */
package com.garmevan.musictune;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LocalTest extends BridgeCase {

    private static void put(String path, byte[] data) throws Exception {
        write(Environment.getExternalStorageDirectory(), path, data);
    }

    private static String names(JSONArray a, String key) throws Exception {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.length(); i++) s.append(a.getJSONObject(i).getString(key)).append(' ');
        return s.toString().trim();
    }

    @Test public void volumesListAndScan() throws Exception {
        put("M/a.mp3", new byte[10]);
        put("M/notes.txt", new byte[3]);
        put("M/.hidden.mp3", new byte[1]);
        put("M/sub/b.flac", new byte[5]);
        JSONArray servers = ok("MusicTune", "listServers", null).getJSONArray("servers");
        // The local volume is expected as the last server in the list.
        JSONObject vol = servers.getJSONObject(servers.length() - 1);
        assertEquals("local", vol.getString("id"));
        assertEquals("local", vol.getString("kind"));

        // Leading and trailing slashes in the path still reach folder M.
        JSONArray entries = ok("MusicTune", "list", o("serverId", "local", "path", "/M/")).getJSONArray("entries");
        // Three entries come back: a.mp3, notes.txt and sub, without the dot file.
        assertEquals(3, entries.length());
        for (int i = 0; i < 3; i++) {
            JSONObject e = entries.getJSONObject(i);
            assertEquals(e.getString("name").equals("sub"), e.getBoolean("dir"));
            if (e.getString("name").equals("a.mp3")) assertEquals(10, e.getInt("size"));
        }
        // Without recursive only audio in M itself counts, so notes.txt and sub/b.flac are absent.
        assertEquals("M/a.mp3", names(ok("MusicTune", "scan", o("serverId", "local", "path", "M")).getJSONArray("tracks"), "path"));
        assertEquals("M/a.mp3 M/sub/b.flac", names(ok("MusicTune", "scan",
                o("serverId", "local", "path", "M", "recursive", true)).getJSONArray("tracks"), "path"));
        assertTrue(rejected("MusicTune", "list", o("serverId", "local-nope", "path", "")).contains("Unknown"));
    }

    @Test public void readTextDecodings() throws Exception {
        put("t/u8.txt", "Žluťoučký kůň".getBytes("UTF-8"));
        put("t/u16.txt", concat(new byte[] {(byte) 0xFF, (byte) 0xFE}, "Grüße".getBytes("UTF-16LE")));
        put("t/cp.txt", "Žluťoučký kůň".getBytes("windows-1250"));
        for (String f : new String[] {"u8", "cp"})
            assertEquals("Žluťoučký kůň", ok("MusicTune", "readText", o("serverId", "local", "path", "t/" + f + ".txt")).getString("text"));
        assertEquals("Grüße", ok("MusicTune", "readText", o("serverId", "local", "path", "t/u16.txt")).getString("text"));
        // The rejection message carries the exception type ahead of LocalRepo's text.
        assertEquals("Exception: not found", rejected("MusicTune", "readText", o("serverId", "local", "path", "t/none.txt")));
    }

    @Test public void tagsAndCache() throws Exception {
        put("T/a.mp3", mp3("Song", "Band", "Disc", 12000));
        // FLAC STREAMINFO packed at offset 10: sample rate 44100 in 20 bits, channels minus one
        // (1) in 3 bits, bits per sample minus one (15) in 5 bits, and 132300 total samples in 36
        // bits; 132300 / 44100 gives 3000 ms, with 2 channels and 16 bits.
        byte[] info = ByteBuffer.allocate(34).putLong(10, (44100L << 44) | (1L << 41) | (15L << 36) | 132300).array();
        byte[] vc = comments("TITLE=Flac song", "ARTIST=Flac band", "ALBUM=Flac disc");
        // Block headers: type 0 with length 34 for STREAMINFO, then 0x84, the last-block flag with
        // type 4 for the Vorbis comments, whose length fits in the final byte.
        put("T/b.flac", concat("fLaC".getBytes(), new byte[] {0, 0, 0, 34}, info,
                new byte[] {(byte) 0x84, 0, 0, (byte) vc.length}, vc));
        // Packet type 3 followed by "vorbis" marks the Vorbis comment header.
        byte[] packet = concat(new byte[] {3, 'v', 'o', 'r', 'b', 'i', 's'}, comments("TITLE=Ogg song", "ARTIST=Ogg band"));
        byte[] page = new byte[27];
        System.arraycopy("OggS".getBytes(), 0, page, 0, 4);
        // A bare 27-byte Ogg page header with one segment; the next byte is that segment's lacing
        // value, the packet length, which stays under 255.
        page[26] = 1;
        put("T/c.ogg", concat(page, new byte[] {(byte) packet.length}, packet));
        put("T/d.wav", wav(3, "Wave song"));

        JSONObject m = ok("MusicTune", "meta", o("serverId", "local", "path", "T/a.mp3"));
        assertEquals("Song|Band|Disc|12000", m.getString("title") + "|" + m.getString("artist") + "|" + m.getString("album") + "|" + m.getLong("durationMs"));
        m = ok("MusicTune", "meta", o("serverId", "local", "path", "T/b.flac"));
        assertEquals("Flac song|Flac band|Flac disc|3000|44100|2|16", m.getString("title") + "|" + m.getString("artist") + "|"
                + m.getString("album") + "|" + m.getLong("durationMs") + "|" + m.getInt("sampleRate") + "|" + m.getInt("channels") + "|" + m.getInt("bits"));
        m = ok("MusicTune", "meta", o("serverId", "local", "path", "T/c.ogg"));
        assertEquals("Ogg song|Ogg band", m.getString("title") + "|" + m.getString("artist"));
        // A 300000-byte file whose last 128 bytes hold the ID3v1 tag.
        put("T/v1.mp3", id3v1(300000, "Old song", "Old band", "Old disc"));
        m = ok("MusicTune", "meta", o("serverId", "local", "path", "T/v1.mp3"));
        assertEquals("Old song|Old band|Old disc", m.getString("title") + "|" + m.getString("artist") + "|" + m.getString("album"));
        // a failed read is not cached: the file, once there, is read
        assertEquals("late", ok("MusicTune", "meta", o("serverId", "local", "path", "T/late.mp3")).getString("title"));
        put("T/late.mp3", mp3("Late song", "Band", "Disc", 1000));
        assertEquals("Late song", ok("MusicTune", "meta", o("serverId", "local", "path", "T/late.mp3")).getString("title"));
        // An empty path in a batch gives an empty object at its index.
        JSONArray items = ok("MusicTune", "metaBatch", o("serverId", "local", "paths", new JSONArray(Arrays.asList("T/d.wav", "")))).getJSONArray("items");
        assertEquals("Wave song", items.getJSONObject(0).getString("title"));
        // 3 seconds of 8 kHz 16-bit mono are 48000 data bytes at 16000 bytes per second, hence
        // 3000 ms.
        assertEquals(3000, items.getJSONObject(0).getLong("durationMs"));
        assertEquals(0, items.getJSONObject(1).length());

        File cache = new File(activity.getFilesDir(), "tagcache.json");
        // flush writes the tag cache to tagcache.json in the files folder, and clearCache removes
        // that file.
        ok("MusicTune", "flush", null);
        assertTrue(new String(Files.readAllBytes(cache.toPath()), "UTF-8").contains("Flac song"));
        ok("MusicTune", "clearCache", null);
        assertFalse(cache.exists());
    }

    @Test public void localTrackStreamsWithoutSmbCounters() throws Exception {
        byte[] data = new byte[200000];
        // Bytes depend on their offset, so data read from a wrong position fails the comparison.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        // The space in the name checks that uriFor and the data source agree on path encoding.
        put("S/x y.wav", data);
        SmbDataSource.resetCounters();
        SmbDataSource src = new SmbDataSource(activity);
        // Opening at position 100000 with an unset length reports the 100000 bytes left.
        assertEquals(100000, src.open(new DataSpec(SmbDataSource.uriFor("local", "S/x y.wav"), 100000, C.LENGTH_UNSET)));
        byte[] got = new byte[100000];
        int n = 0, r;
        while ((r = src.read(got, n, got.length - n)) > 0) n += r;
        src.close();
        assertEquals(100000, n);
        assertArrayEquals(Arrays.copyOfRange(data, 100000, 200000), got);
        // Both SMB counters stay 0, so local streaming is not counted as SMB traffic.
        assertEquals(0, SmbDataSource.BYTES.get() + SmbDataSource.READS.get());
    }
}
