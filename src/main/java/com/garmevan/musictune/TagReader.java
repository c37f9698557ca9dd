package com.garmevan.musictune;

import android.content.Context;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbRandomAccessFile;

import org.json.JSONObject;

/**
 * Minimal audio tag reader (ID3v2/ID3v1, Vorbis comments, RIFF INFO, and basic
 * stream info). It reads only the first 256 KB of a file (and, for an ID3v1 tag,
 * its last 128 bytes), so it works well over SMB without downloading the whole track. Results are
 * cached in memory and
 * persisted to a small JSON file so re-opening the library does not re-read
 * metadata.
 */
public class TagReader {

    private static final int HEAD = 256 * 1024;

    private static TagReader INSTANCE;
    private final File cacheFile;
    // Bounded so the cache cannot grow without limit.
    private final LruCache<String, JSONObject> mem = new LruCache<>(3000);
    private boolean dirty = false;
    private final Context appCtx;

    private TagReader(Context ctx) {
        this.appCtx = ctx.getApplicationContext();
        cacheFile = new File(appCtx.getFilesDir(), "tagcache.json");
        loadDisk();
    }

    public static synchronized TagReader get(Context ctx) {
        if (INSTANCE == null)
            INSTANCE = new TagReader(ctx);
        return INSTANCE;
    }

    /**
     * Read (cache first) metadata for a media file. Never returns
     * null.
     */
    public JSONObject read(SmbRepo repo, String host, String smbUrl) {
        String key = host + "|" + smbUrl;
        JSONObject cached = mem.get(key);
        if (cached != null)
            return cached;

        JSONObject meta = new JSONObject();
        String fileName = smbUrl.substring(smbUrl.lastIndexOf('/') + 1);
        // file name without extension is the fallback title
        String fallback = fileName.lastIndexOf('.') > 0 ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        try {
            meta.put("artist", "");
            meta.put("album", "");
            meta.put("durationMs", 0);
            meta.put("lyrics", "");
        } catch (Exception ignored) {
        }

        try {
            long size;
            byte[] head;
            String ext = SmbRepo.ext(fileName);
            // an ID3v1 tag sits in the last 128 bytes, past the head of a larger file
            byte[] tail = new byte[128];
            boolean v1 = !Arrays.asList("flac", "ogg", "oga", "opus", "wav", "wave").contains(ext);
            if (LocalRepo.isLocal(host)) {
                LocalRepo local = LocalRepo.get(appCtx);
                size = local.file(host, smbUrl).length();
                head = local.head(host, smbUrl, HEAD);
                if (v1 && size > head.length)
                    try (RandomAccessFile in = new RandomAccessFile(local.file(host, smbUrl), "r")) {
                        in.seek(size - 128);
                        in.readFully(tail);
                    }
            } else {
                SmbFile file = repo.file(host, smbUrl, false);
                size = file.length();
                head = readHead(file, HEAD);
                if (v1 && size > head.length)
                    try (SmbRandomAccessFile in = new SmbRandomAccessFile(file, "r")) {
                        in.seek(size - 128);
                        in.readFully(tail);
                    }
            }
            if (size <= head.length)
                tail = head;
            // frame header values must belong to this file, not a previous one
            MP3_SR.set(0);
            MP3_CH.set(0);
            if ("flac".equals(ext)) {
                parseFlac(head, meta);
            } else if ("ogg".equals(ext) || "oga".equals(ext) || "opus".equals(ext)) {
                parseOgg(head, meta);
            } else if ("wav".equals(ext) || "wave".equals(ext)) {
                parseWav(head, size, meta);
            } else if ("mp3".equals(ext) || "mp2".equals(ext) || "aac".equals(ext)) {
                parseMp3(head, tail, size, meta, true);
            } else {
                parseMp3(head, tail, size, meta, false);
            }
            if (isEmpty(meta.optString("title")))
                meta.put("title", fallback);
            meta.put("sizeBytes", size);
            meta.put("format", ext == null ? "" : ext.toUpperCase(Locale.US));
            // sample rate / channels from the MP3 frame header seen by mp3Duration()
            if (("mp3".equals(ext) || "mp2".equals(ext) || "aac".equals(ext)) && meta.optInt("sampleRate", 0) == 0) {
                if (MP3_SR.get() > 0)
                    meta.put("sampleRate", MP3_SR.get());
                if (MP3_CH.get() > 0)
                    meta.put("channels", MP3_CH.get());
            }

            long dur = meta.optLong("durationMs", 0L);
            if (dur > 0 && size > 0)
                meta.put("bitrateKbps", Math.round((size * 8.0) / dur));
        } catch (Exception failed) {
            // not cached, so the next call reads the file again
            try {
                if (isEmpty(meta.optString("title")))
                    meta.put("title", fallback);
            } catch (Exception ignored) {
            }
            return meta;
        }

        synchronized (this) {
            mem.put(key, meta);
            dirty = true;
        }

        return meta;
    }

    private static byte[] readHead(SmbFile file, int max) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[32768];
        try (InputStream in = new SmbFileInputStream(file)) {
            int n;
            while (bos.size() < max && (n = in.read(buf)) > 0)
                bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    public void flush() {
        synchronized (this) {
            if (!dirty)
                return;
            try {
                JSONObject all = new JSONObject();
                for (Map.Entry<String, JSONObject> e : mem.snapshot().entrySet())
                    all.put(e.getKey(), e.getValue());
                try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                    fos.write(all.toString().getBytes("UTF-8"));
                }
                dirty = false;
            } catch (Exception ignored) {
            }
        }
    }

    public void clear() {
        synchronized (this) {
            mem.evictAll();
            cacheFile.delete();
            dirty = false;
        }
    }

    private void loadDisk() {
        try {
            if (!cacheFile.exists())
                return;
            byte[] data;
            try (FileInputStream fin = new FileInputStream(cacheFile)) {
                data = new byte[(int) cacheFile.length()];
                int off = 0, n;
                while (off < data.length && (n = fin.read(data, off, data.length - off)) > 0)
                    off += n;
            }
            JSONObject all = new JSONObject(new String(data, "UTF-8"));
            Iterator<String> it = all.keys();
            while (it.hasNext()) {
                String k = it.next();
                mem.put(k, all.getJSONObject(k));
            }
        } catch (Exception ignored) {
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    // --------------------------------------------------------------------------
    // FLAC: "fLaC" + metadata blocks (type 0 = STREAMINFO, type 4 = VORBIS)
    // --------------------------------------------------------------------------
    private static void parseFlac(byte[] d, JSONObject meta) throws Exception {
        int i = id3Size(d);
        if (i + 4 > d.length)
            return;
        if (!(d[i] == 'f' && d[i + 1] == 'L' && d[i + 2] == 'a' && d[i + 3] == 'C')) {
            if (i != 0 && d.length > 4 && d[0] == 'f' && d[1] == 'L' && d[2] == 'a' && d[3] == 'C') i = 0;
            else return;
        }
        int p = i + 4;
        while (p + 4 <= d.length) {
            int hdr = u8(d, p);
            boolean last = (hdr & 0x80) != 0;
            int type = hdr & 0x7F;
            int len = be24(d, p + 1);
            p += 4;
            if (len < 0 || p + len > d.length)
                break;
            if (type == 0 && len >= 18) {
                // STREAMINFO: 20-bit sample rate, 3-bit channels-1, 5-bit bits-1, 36-bit total samples
                long sampleRate = ((long) u8(d, p + 10) << 12) | ((long) u8(d, p + 11) << 4) | (u8(d, p + 12) >> 4);
                long totalSamples = ((long) (u8(d, p + 13) & 0x0F) << 32)
                        | ((long) u8(d, p + 14) << 24) | ((long) u8(d, p + 15) << 16)
                        | ((long) u8(d, p + 16) << 8) | u8(d, p + 17);
                int bitsHi = u8(d, p + 12);
                int bitsLo = u8(d, p + 13);
                if (sampleRate > 0 && totalSamples > 0)
                    meta.put("durationMs", (totalSamples * 1000L) / sampleRate);
                if (sampleRate > 0)
                    meta.put("sampleRate", sampleRate);
                meta.put("bits", ((bitsHi & 0x01) << 4 | bitsLo >> 4) + 1);
                meta.put("channels", ((u8(d, p + 12) >> 1) & 0x07) + 1);
            } else if (type == 4) {
                vorbis(d, p, len, meta);
            }
            p += len;
            if (last)
                break;
        }
    }

    // --------------------------------------------------------------------------
    // MP3: ID3v2.2/2.3/2.4 frames, ID3v1, Xing/Info VBR header for duration
    // --------------------------------------------------------------------------
    private static void parseMp3(byte[] d, long fileSize, JSONObject meta) throws Exception {
        parseMp3(d, d, fileSize, meta, true);
    }

    private static void parseMp3(byte[] d, byte[] tail, long fileSize, JSONObject meta, boolean wantDuration) throws Exception {
        int tagEnd = 0;
        if (id3Size(d) > 0) {
            tagEnd = id3Size(d);
            int ver = u8(d, 3);
            boolean v22 = (ver == 2);
            int idLen = v22 ? 3 : 4;
            int hdrLen = v22 ? 6 : 10;
            // tag-level unsynchronisation is applied per frame only for v2.4
            boolean unsync = ver >= 4 && (u8(d, 5) & 0x80) != 0;
            boolean ext = (u8(d, 5) & 0x40) != 0;
            int p = 10 + (ext && !v22 && d.length > 14 ? (int) be32(d, 10) : 0);
            int end = Math.min(tagEnd, d.length);
            while (p + hdrLen <= end) {
                String id = new String(d, p, idLen, "ISO-8859-1");
                // padding reached
                if (id.charAt(0) == 0 || id.trim().isEmpty())
                    break;
                long size;
                if (v22) {
                    size = be24(d, p + 3);
                } else if (ver >= 4) {
                    // v2.4 frame sizes are synchsafe
                    size = (u8(d, p + 4) & 0x7F) << 21 | (u8(d, p + 5) & 0x7F) << 14
                            | (u8(d, p + 6) & 0x7F) << 7 | (u8(d, p + 7) & 0x7F);
                    if (size == 0)
                        size = be32(d, p + 4); // some taggers write a plain 32-bit size
                } else {
                    size = be32(d, p + 4);
                }
                if (size <= 0 || p + hdrLen + size > d.length)
                    break;
                byte[] data = new byte[(int) size];
                System.arraycopy(d, p + hdrLen, data, 0, (int) size);
                if (unsync)
                    data = deUnsync(data);
                applyId3(id, data, meta);
                p += hdrLen + size;
            }
        }

        if (isEmpty(meta.optString("title")) || isEmpty(meta.optString("artist")))
            id3v1(tail, meta);

        if (wantDuration && meta.optLong("durationMs") <= 0)
            meta.put("durationMs", mp3Duration(d, tagEnd, fileSize));
    }

    private static void applyId3(String id, byte[] data, JSONObject meta) throws Exception {
        // v2 (3-char) and v3/v4 (4-char) frames
        switch (id) {
            case "TIT2": // v3/v4 title
            case "TT2": // v2 title
                meta.put("title", decodeText(data, 1));
                break;
            case "TPE1":
            case "TP1":
                meta.put("artist", decodeText(data, 1));
                break;
            case "TALB":
            case "TAL":
                meta.put("album", decodeText(data, 1));
                break;
            case "TYER":
            case "TDRC":
            case "TYE":
                meta.put("year", decodeText(data, 1));
                break;
            case "TRCK":
            case "TRK":
                meta.put("track", decodeText(data, 1));
                break;
            case "TLEN":
            case "TLE":
                try {
                    meta.put("durationMs", Long.parseLong(decodeText(data, 1).trim()));
                } catch (Exception ignored) {
                }
                break;
            case "USLT":
            case "ULT": { // unsynced lyrics: encoding, 3-byte lang, descriptor\0, text
                if (data.length < 5)
                    break;
                int enc = data[0] & 0xFF;
                int p = 4; // encoding + 3 lang bytes
                // skip descriptor (null-terminated; UTF-16 uses 0x00 0x00)
                if (enc == 1 || enc == 2) {
                    while (p + 1 < data.length && !(data[p] == 0 && data[p + 1] == 0))
                        p += 2;
                    p += 2;
                } else {
                    while (p < data.length && data[p] != 0)
                        p++;
                    p += 1;
                }
                if (p >= data.length)
                    break;
                String lyrics = new String(data, p, data.length - p,
                        enc == 1 ? "UTF-16" : (enc == 2 ? "UTF-16BE" : (enc == 3 ? "UTF-8" : "ISO-8859-1"))).trim();
                if (!lyrics.isEmpty())
                    meta.put("lyrics", lyrics);
                break;
            }
            case "TXXX":
            case "TXX": { // user-defined text frame: lyrics often stored here
                if (data.length < 3)
                    break;
                int enc = data[0] & 0xFF;
                String desc, value;
                String charset = enc == 1 ? "UTF-16" : (enc == 2 ? "UTF-16BE" : (enc == 3 ? "UTF-8" : "ISO-8859-1"));
                String body = new String(data, 1, data.length - 1, charset);
                int nul = body.indexOf('\u0000');
                if (nul <= 0)
                    break;
                desc = body.substring(0, nul).trim().toUpperCase(Locale.US).replace(" ", "");
                value = body.substring(nul + 1).replace("\u0000", "").trim();
                if (value.isEmpty())
                    break;
                if (desc.equals("LYRICS") || desc.equals("UNSYNCEDLYRICS") || desc.equals("USLT")) {
                    if (isEmpty(meta.optString("lyrics")))
                        meta.put("lyrics", value);
                }
                break;
            }
        }
    }

    private static void id3v1(byte[] d, JSONObject meta) throws Exception {
        int n = d.length;
        if (n - 128 < 0 || !(d[n - 128] == 'T' && d[n - 127] == 'A' && d[n - 126] == 'G'))
            return;
        String title = new String(d, n - 125, 30, "ISO-8859-1").trim();
        String art = new String(d, n - 95, 30, "ISO-8859-1").trim();
        String alb = new String(d, n - 65, 30, "ISO-8859-1").trim();
        if (isEmpty(meta.optString("title")) && !title.isEmpty())
            meta.put("title", title);
        if (isEmpty(meta.optString("artist")) && !art.isEmpty())
            meta.put("artist", art);
        if (isEmpty(meta.optString("album")) && !alb.isEmpty())
            meta.put("album", alb);
    }

    private static long mp3Duration(byte[] d, int from, long fileSize) {
        // scan for the first valid Layer III frame header after the ID3v2 tag
        int p = Math.max(0, from);
        for (; p < d.length - 4; p++) {
            if (!((d[p] & 0xFF) == 0xFF && (d[p + 1] & 0xE0) == 0xE0))
                continue;
            int v = (d[p + 1] >> 3) & 3;
            int l = (d[p + 1] >> 1) & 3; // layer (bits 17-18)
            if (v == 1 || l != 1)
                continue; // want MPEG v1/2/2.5 Layer III
            int brIdx = (d[p + 2] >> 4) & 0xF;
            int srIdx = (d[p + 2] >> 2) & 3;
            if (brIdx == 0 || brIdx == 15 || srIdx == 3)
                continue;
            boolean v1 = (v == 3);
            int bitrate = (v1 ? BR_V1L3[brIdx] : BR_V2L3[brIdx]) * 1000;
            int sampleRate = SR_V1[srIdx] / (v1 ? 1 : (v == 2 ? 2 : 4)); // MPEG1: 44.1/48/32 kHz, MPEG2: /2, MPEG2.5: /4
            if (bitrate == 0 || sampleRate == 0)
                continue;
            int channels = (((d[p + 3] >> 6) & 3) == 3) ? 1 : 2;
            MP3_SR.set(sampleRate);
            MP3_CH.set(channels);
            int samplesPerFrame = v1 ? 1152 : 576;
            // Xing/Info header follows the side information
            int xingOff = p + 4 + (v1 ? (channels == 1 ? 17 : 32) : (channels == 1 ? 9 : 17));

            if (xingOff + 12 < d.length) {
                String tag = new String(d, xingOff, 4, Charset.forName("ISO-8859-1"));
                boolean xing = "Xing".equals(tag) || "Info".equals(tag);
                if (xing && (be32(d, xingOff + 4) & 1) != 0 /* frames field present */) {
                    long frames = be32(d, xingOff + 8);
                    if (frames > 0)
                        return frames * samplesPerFrame * 1000L / sampleRate;
                }
            }

            long audio = fileSize - from; // no Xing: estimate from CBR size
            if (audio > 0)
                return audio * 8_000L / bitrate;
            return 0;
        }
        return 0;
    }

    // ==========================================================================
    // OGG / Vorbis: find first OggS page, parse Vorbis comment header
    // ==========================================================================
    private static void parseOgg(byte[] d, JSONObject meta) throws Exception {
        for (int p = 0; p < d.length - 16; p++) {
            if (!(d[p] == 'O' && d[p + 1] == 'g' && d[p + 2] == 'g' && d[p + 3] == 'S'))
                continue;
            int segs = u8(d, p + 26);
            int dataStart = p + 27 + segs;
            if (dataStart + 8 > d.length)
                return;
            if (d[dataStart] == 0x03 && d[dataStart + 1] == 'v' && d[dataStart + 2] == 'o' && d[dataStart + 3] == 'r') {
                vorbis(d, dataStart + 7, Math.min(d.length - dataStart - 7, 200000), meta);
                return;
            }
            if (d[dataStart] == 'O' && d[dataStart + 1] == 'p'
                    && d[dataStart + 2] == 'u' && d[dataStart + 3] == 's'
                    && d[dataStart + 4] == 'T') {
                // OpusTags: comments follow the 8-byte magic
                vorbis(d, dataStart + 8, Math.min(d.length - dataStart - 8, 200000), meta);
                return;
            }
        }
    }

    /**
     * Vorbis comment block: vendor-len(LE), vendor, count(LE), then count x (len(LE)
     * + "KEY=value")
     */
    private static void vorbis(byte[] d, int p, int len, JSONObject meta) throws Exception {
        int end = p + len;
        if (p + 4 > end) return;
        long vLen = le32(d, p);
        p = (int) (p + 4 + vLen);
        if (p + 4 > end)
            return;
        long count = le32(d, p);
        p += 4;
        String albumArtist = null;
        for (long i = 0; i < count; i++) {
            if (p + 4 > end)
                break;
            long cLen = le32(d, p);
            p += 4;
            if (cLen < 0 || p + cLen > end)
                break;
            // vorbis comment structure decode
            String comment = new String(d, p, (int) cLen, "UTF-8");
            p += cLen;
            int eq = comment.indexOf('=');
            if (eq <= 0)
                continue;
            String k = comment.substring(0, eq).toUpperCase(Locale.US);
            String v = comment.substring(eq + 1);
            switch (k) {
                case "TITLE":
                    meta.put("title", v);
                    break;
                case "ARTIST":
                    if (isEmpty(meta.optString("artist")))
                        meta.put("artist", v);
                    break;
                case "ALBUM":
                    meta.put("album", v);
                    break;
                case "DATE":
                case "YEAR":
                    meta.put("year", v);
                    break;
                case "TRACKNUMBER":
                    meta.put("track", v);
                    break;
                case "ALBUMARTIST":
                    if (albumArtist == null)
                        albumArtist = v;
                    break;
                case "LYRICS":
                case "UNSYNCED LYRICS":
                case "UNSYNCEDLYRICS":
                case "LYRICS:ENG":
                    if (!v.trim().isEmpty()) meta.put("lyrics", v);
                    break;
            }
        }
        // the album artist stands in only where no ARTIST comment gives one
        if (albumArtist != null && isEmpty(meta.optString("artist")))
            meta.put("artist", albumArtist);
    }

    // ==========================================================================
    // WAV (RIFF): fmt chunk → sample rate/bits/channels, data chunk size →
    // duration
    // ==========================================================================
    private static void parseWav(byte[] d, long fileSize, JSONObject meta) throws Exception {
        if (d.length < 44)
            return;
        String riff = fourcc(d, 0);
        if (!("RIFF".equals(riff) || "RF64".equals(riff)) || !"WAVE".equals(fourcc(d, 8)))
            return;
        int p = 12, channels = 0, bits = 0;
        long sampleRate = 0, byteRate = 0, dataSize = -1;
        int dataOff = -1;
        while (p + 8 <= d.length) {
            String id = fourcc(d, p);
            long size = le32(d, p + 4);
            if ("fmt ".equals(id) && p + 8 + 16 <= d.length) {
                // fmt: channels@10 rate@12 avg byte rate@16 bits@22
                channels = le16(d, p + 10);
                sampleRate = le32(d, p + 12);
                byteRate = le32(d, p + 16);
                bits = le16(d, p + 22);
            } else if ("data".equals(id)) {
                dataSize = size;
                dataOff = p + 8;
                break;
            } else if ("LIST".equals(id) && p + 12 <= d.length && "INFO".equals(fourcc(d, p + 8))) {
                // RIFF LIST INFO = the tag block
                riffInfo(d, p + 12, (int) Math.min(size - 4, d.length - p - 12), meta);
            }
            if (size <= 0 || size > Integer.MAX_VALUE)
                break;
            // chunks are padded to an even size
            p = p + 8 + (int) size + (int) (size & 1);
        }
        if (byteRate <= 0 && sampleRate > 0 && channels > 0 && bits > 0)
            byteRate = sampleRate * channels * bits / 8;
        if (byteRate <= 0)
            return;
        if (sampleRate > 0) meta.put("sampleRate", sampleRate);
        if (bits > 0) meta.put("bits", bits);
        if (channels > 0) meta.put("channels", channels);
        long dSize = dataSize > 0 ? dataSize : (fileSize > 0 ? fileSize - (dataOff > 0 ? dataOff : 44) : -1);
        long base = dataOff > 0 ? dataOff : 44;
        if (dSize <= 0 || (fileSize > 0 && base + dSize > fileSize))
            dSize = fileSize - base; // missing or oversized data chunk: use the rest of the file
        if (dSize > 0)
            meta.put("durationMs", dSize * 1000L / byteRate);
    }

    // RIFF INFO chunks: INAM=title IART=artist IPRD=album ICRD=year
    private static void riffInfo(byte[] d, int p, int len, JSONObject meta) throws Exception {
        int end = Math.min(d.length, p + Math.max(0, len));
        while (p + 8 <= end) {
            String id = fourcc(d, p);
            long sz = le32(d, p + 4);
            if (sz < 0 || p + 8 + sz > end)
                break;
            int length = (int) sz;
            String v = new String(d, p + 8, length, "ISO-8859-1");
            int nul = v.indexOf(0);
            if (nul >= 0)
                v = v.substring(0, nul);
            v = v.trim();
            if (!v.isEmpty()) {
                switch (id) {
                    case "INAM":
                        meta.put("title", v);
                        break;
                    case "IART":
                        meta.put("artist", v);
                        break;
                    case "IPRD":
                        meta.put("album", v);
                        break;
                    case "ICRD":
                        meta.put("year", v.length() >= 4 ? v.substring(0, 4) : v);
                        break;
                }
            }
            p += 8 + length + (sz & 1);
        }
    }

    // ==========================================================================
    // ID3 frame decode helpers
    // ==========================================================================
    private static byte[] deUnsync(byte[] d) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(d.length);
        for (int p = 0; p < d.length; p++) {
            o.write(d[p]);
            if ((d[p] & 0xFF) == 0xFF && p + 1 < d.length && d[p + 1] == 0)
                p++; // drop the 0x00 inserted after 0xFF
        }
        return o.toByteArray();
    }

    // ---- small helpers ---------------------------------------------------------
    private static int u8(byte[] d, int p) { return d[p] & 0xFF; }
    private static int be16(byte[] d, int p) { return (u8(d, p) << 8) | u8(d, p + 1); }
    private static int be24(byte[] d, int p) { return (u8(d, p) << 16) | (u8(d, p + 1) << 8) | u8(d, p + 2); }
    private static long be32(byte[] d, int p) { return ((long) u8(d, p) << 24) | ((long) u8(d, p + 1) << 16) | ((long) u8(d, p + 2) << 8) | u8(d, p + 3); }
    private static int le16(byte[] d, int p) { return u8(d, p) | (u8(d, p + 1) << 8); }
    private static long le32(byte[] d, int p) { return (long)u8(d,p) | ((long)u8(d,p+1)<<8) | ((long)u8(d,p+2)<<16) | ((long)u8(d,p+3)<<24); }
    private static int id3Size(byte[] d) { // ID3v2 header synchsafe size (bytes 6-9)
        if (d.length < 10 || d[0] != 'I' || d[1] != 'D' || d[2] != '3')
            return 0;
        return 10 + (((u8(d, 6) & 0x7F) << 21) | (u8(d, 7) & 0x7F) << 14 | (u8(d, 8) & 0x7F) << 7
                | (u8(d, 9) & 0x7F));
    }

    private static String fourcc(byte[] d, int p) throws Exception { return new String(d, p, 4, "ISO-8859-1"); }

    private static String decodeText(byte[] data, int off) throws UnsupportedEncodingException {
        if (data.length <= off)
            return "";
        int enc = data[0] & 0xFF;
        String charset = enc == 1 ? "UTF-16" : (enc == 2 ? "UTF-16BE" : (enc == 3 ? "UTF-8" : "ISO-8859-1"));
        String s = new String(data, off, data.length - off, charset);
        int nul = s.indexOf(0);
        return (nul >= 0 ? s.substring(0, nul) : s).trim();
    }

    // Sample rate and channel count of the last MP3 frame header seen by mp3Duration()
    private static final ThreadLocal<Integer> MP3_SR = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };
    private static final ThreadLocal<Integer> MP3_CH = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };

    // Bitrates (kbps) for MPEG1 Layer III and MPEG2/2.5 Layer III; MPEG1 sample rates
    private static final int[] BR_V1L3 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 };
    private static final int[] BR_V2L3 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0 };
    private static final int[] SR_V1 = { 44100, 48000, 32000, 0 };
}
