/*
 * Writes a byte array into an anonymous memory file and seals it against writing, resizing and
 * further sealing. It returns a detached raw descriptor that the caller owns; isReadOnly checks
 * the write seal on such a descriptor, and close releases it.
 */
package com.elnolor.mobile.hardening;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Holds the decrypted bundle in an in-memory file that is sealed read-only once written.
 */
public final class MemoryBundle {
  private static final int MFD_ALLOW_SEALING = 2;
  private static final int F_ADD_SEALS = 1033;
  private static final int F_GET_SEALS = 1034;
  // F_SEAL_SEAL | F_SEAL_SHRINK | F_SEAL_GROW | F_SEAL_WRITE
  private static final int SEALS = 1 | 2 | 4 | 8;
  private static final int F_SEAL_WRITE = 8;

  private MemoryBundle() {}

  public static int create(byte[] data) throws IOException {
    try {
      FileDescriptor fd = Os.memfd_create("elnolor-protected.bundle", MFD_ALLOW_SEALING);
      try {
        int offset = 0;
        while (offset < data.length) offset += Os.write(fd, data, offset, data.length - offset);
        Os.fcntlInt(fd, F_ADD_SEALS, SEALS);
        // The seals go on after the data because the write seal refuses later writes; the
        // duplicate stays open after the finally closes the original.
        return ParcelFileDescriptor.dup(fd).detachFd();
      } finally {
        Os.close(fd);
      }
    } catch (ErrnoException e) {
      throw new IOException(e);
    }
  }

  public static boolean isReadOnly(int fd) {
    try (ParcelFileDescriptor pfd = ParcelFileDescriptor.fromFd(fd)) {
      return (Os.fcntlInt(pfd.getFileDescriptor(), F_GET_SEALS, 0) & F_SEAL_WRITE) != 0;
    } catch (IOException | ErrnoException e) {
      return false;
    }
  }

  public static void close(int fd) {
    try {
      ParcelFileDescriptor.adoptFd(fd).close();
    } catch (IOException ignored) {}
  }
}
