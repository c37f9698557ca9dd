/*
 * Serves the bytes of one file to Media3, picking the file from the host and path of an mtsmb URI
 * and reading it either from local storage through LocalRepo or from an SMB share through SmbRepo.
 * open resolves and sizes the file, seeks to the requested position, sizes a reusable buffer and
 * fixes how many bytes may be returned. read then copies from that buffer, calling fill only once
 * it is drained, and close releases whichever handle is open. Only SMB reads add to the static
 * counters, which all instances share and resetCounters clears.
 */
package com.garmevan.musictune;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicLong;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

/**
 * Streams from a jCIFS random-access handle or a local file, buffering reads and keeping
 * counters of the bytes, time and calls spent reading over SMB.
 */
public class SmbDataSource extends BaseDataSource {

  /**
   * Totals across every instance since the last reset; MILLIS sums the elapsedRealtime time spent
   * inside each SMB read call.
   */
  public static final AtomicLong BYTES = new AtomicLong();
  public static final AtomicLong MILLIS = new AtomicLong();
  public static final AtomicLong READS = new AtomicLong();

  /**
   * Each counter is cleared separately, so a reader running at the same moment can see a mix of
   * old and new values.
   */
  public static void resetCounters() {
    BYTES.set(0);
    MILLIS.set(0);
    READS.set(0);
  }

  public static final String SCHEME = "mtsmb";
  /** 256 KiB windows for remote SMB. */
  private static final int BUF_SMB = 256 * 1024;
  /** 64 KiB windows for local files. */
  private static final int BUF_LOCAL = 64 * 1024;

  private final Context ctx;
  private SmbRandomAccessFile raf;
  private RandomAccessFile local;
  private Uri uri;
  /**
   * True only between a successful open and close, so close calls transferEnded only after
   * transferStarted has run.
   */
  private boolean opened;
  /**
   * Bytes still allowed out for this open; it caps both the size of each fill and each read.
   */
  private long remaining;
  private byte[] buf;
  private int bufLen;
  /**
   * bufLen is the count of valid bytes in buf and bufPos the next one to copy; bufPos >= bufLen
   * means the buffer is drained.
   */
  private int bufPos;

  public SmbDataSource(Context context) {
    // true marks this source as a network source for its transfer listeners.
    super(true);
    this.ctx = context;
  }

  public static Uri uriFor(String serverId, String path) {
    return Uri.parse(SCHEME + "://" + serverId + "/" + Uri.encode(SmbRepo.clean(path), "/"));
  }

  private boolean fill() throws IOException {
    // With remaining at 100000 and a 256 KiB buffer, this asks for 100000 bytes, so a read never
    // passes the requested range; the cast is safe because the result is at most buf.length.
    int want = (int) Math.min(buf.length, remaining);
    if (want <= 0) {
      return false;
    }
    long started = SystemClock.elapsedRealtime();
    int read;
    try {
      read = local != null ? local.read(buf, 0, want) : raf.read(buf, 0, want);
    } catch (Exception exception) {
      throw new IOException("read failed: " + exception.getMessage(), exception);
    }
    // Zero or -1 leaves the buffer drained, so read reports end of input.
    if (read <= 0) {
      return false;
    }
    if (local == null) {
      BYTES.addAndGet(read);
      MILLIS.addAndGet(Math.max(0L, SystemClock.elapsedRealtime() - started));
      READS.incrementAndGet();
    }
    bufPos = 0;
    bufLen = read;
    return true;
  }

  @Override
  public void close() {
    // Each handle is closed in its own try, so a failure closing one still lets the other close
    // and both fields clear.
    uri = null;
    try {
      if (raf != null) {
        raf.close();
      }
    } catch (Exception ignored) {}
    try {
      if (local != null) {
        local.close();
      }
    } catch (Exception ignored) {}
    raf = null;
    local = null;
    bufLen = 0;
    bufPos = 0;
    if (opened) {
      opened = false;
      transferEnded();
    }
  }

  @Override
  public Uri getUri() {
    return uri;
  }

  @Override
  public long open(DataSpec spec) throws IOException {
    uri = spec.uri;
    // Drops bytes buffered by an earlier open so they are not served for the new position.
    bufLen = 0;
    bufPos = 0;
    transferInitializing(spec);
    try {
      String serverId = uri.getHost();
      String path = uri.getPath();
      if (path == null) {
        path = "";
      }
      // getPath starts with a slash; removing it leaves the path relative to the share or local
      // root.
      if (path.startsWith("/")) {
        path = path.substring(1);
      }
      long length;
      if (LocalRepo.isLocal(serverId)) {
        File file = LocalRepo.get(ctx).file(serverId, path);
        length = file.length();
        if (length <= 0) {
          throw new IOException("empty or unreadable: " + path);
        }
        local = new RandomAccessFile(file, "r");
        if (spec.position > 0) {
          local.seek(spec.position);
        }
        // The buffer is kept between opens and replaced only when the other kind of file needs a
        // different size.
        if (buf == null || buf.length != BUF_LOCAL) {
          buf = new byte[BUF_LOCAL];
        }
      } else {
        SmbFile file = SmbRepo.get(ctx).file(serverId, path, false);
        length = file.length();
        if (length <= 0) {
          throw new IOException("empty or unreadable: " + path);
        }
        raf = new SmbRandomAccessFile(file, "r");
        if (spec.position > 0) {
          raf.seek(spec.position);
        }
        if (buf == null || buf.length != BUF_SMB) {
          buf = new byte[BUF_SMB];
        }
      }
      // Example: length 1000 and position 400 give available 600; a spec length of 200 makes
      // remaining 200, while an unset length makes it 600; position 1200 gives -200 and fails.
      long available = length - spec.position;
      if (available < 0) {
        throw new IOException("position past end of file");
      }
      remaining = spec.length != C.LENGTH_UNSET
          ? Math.min(spec.length, available)
          : available;
    } catch (IOException exception) {
      throw exception;
    } catch (Exception exception) {
      throw new IOException(
          "Open failed for /" + uri.getPath() + " : " + SmbRepo.describe(exception), exception);
    }
    // Set only after every step has succeeded, so a failed open never leads close to call
    // transferEnded.
    opened = true;
    transferStarted(spec);
    return remaining;
  }

  @Override
  public int read(byte[] target, int offset, int length) throws IOException {
    if (length == 0) {
      return 0;
    }
    if (remaining == 0) {
      return C.RESULT_END_OF_INPUT;
    }
    if (bufPos >= bufLen && !fill()) {
      return C.RESULT_END_OF_INPUT;
    }
    // Example: a request for 8192 bytes with 500 buffered and 10000 remaining returns 500; the
    // caller asks again, and that call triggers the next fill.
    int count = (int) Math.min(Math.min(length, bufLen - bufPos), remaining);
    System.arraycopy(buf, bufPos, target, offset, count);
    bufPos += count;
    remaining -= count;
    bytesTransferred(count);
    return count;
  }

  public static class Factory implements DataSource.Factory {
    private final Context ctx;

    public Factory(Context context) {
      // Stores the application context instead of the one passed in, and hands it to each source
      // it creates.
      this.ctx = context.getApplicationContext();
    }

    @Override
    public DataSource createDataSource() {
      return new SmbDataSource(ctx);
    }
  }
}
