/*
 * Reads a file one byte at a time through a 4096-byte window over a RandomAccessFile, recording
 * the window's file offset so that getPosition, seek and skip work in absolute file positions.
 * readByte and skip refill the window on demand. seek reuses the window when the target lies
 * inside it, and otherwise moves the file pointer and empties the window.
 */
package com.garvalio.common;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BufferedFileReader {
  
  /**
   * bufferStart is the window's file offset and bufferPos the next index to read, so bufferStart +
   * bufferPos is the logical position.
   */
  private byte[] buffer = new byte[4096];
  private RandomAccessFile file;
  private long bufferStart;
  private int bufferPos;
  private int bufferLength;
  private boolean endOfFile;
  
  public BufferedFileReader(File src) throws FileNotFoundException {
    file = new RandomAccessFile(src, "r");
  }
  
  private boolean fillBuffer() throws IOException {
    long filePos = file.getFilePointer();
    bufferLength = file.read(buffer, 0, buffer.length);
    if (bufferLength > 0) {
      bufferStart = filePos;
      bufferPos = 0;
    } else {
      // Set when read returns -1 or 0. After that, readByte and skip throw EOFException until a
      // seek clears the flag.
      endOfFile = true;
      return false;
    }
    return true;
  }
  
  public void close() throws IOException {
    if (file != null) {
      file.close();
    }
    file = null;
  }
  
  public long getPosition() {
    return bufferStart + bufferPos;
  }
  
  public byte readByte() throws IOException {
    if (endOfFile) {
      throw new EOFException();
    }
    if (bufferLength == 0 || bufferPos == bufferLength) {
      if (!fillBuffer()) {
        throw new EOFException();
      }
    }
    return buffer[bufferPos++];
  }
  
  public void seek(long position) throws IOException {
    // A target equal to the window end stays buffered with bufferPos == bufferLength, so the next
    // readByte refills from there; with bufferStart 8192 and length 4096, seek(12288) takes this
    // branch.
    if (bufferStart <= position && bufferStart + bufferLength >= position) {
      bufferPos = (int) (position - bufferStart);
    } else {
      file.seek(position);
      bufferStart = position;
      bufferPos = 0;
      // A zero length forces the next readByte or skip to fill from the new file pointer.
      bufferLength = 0;
    }
    endOfFile = false;
  }
  
  public void skip(int count) throws IOException {
    if (endOfFile) {
      throw new EOFException();
    }
    if (bufferLength == 0) {
      if (!fillBuffer()) {
        throw new EOFException();
      }
    }
    bufferPos += count;
    // Carries the overshoot into each following window: skipping 5000 from the start of a full
    // 4096-byte window leaves bufferPos at 904 in the next one.
    while (bufferPos > bufferLength) {
      int diff = bufferPos - bufferLength;
      if (!fillBuffer()) {
        throw new EOFException();
      }
      bufferPos = diff;
    }
  }
}
