package com.fendebex.pulse.utilities;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the 16-bit PCM WAV tone files under the app's assets (sounds/<tone>/<n>.wav).
 */
public class Wave {

  public static class WavFileException extends Exception {
    public WavFileException(String message) {
      super(message);
    }
  }

  public static class WavFile {
    private static final int RIFF = 0x46464952, WAVE = 0x45564157, FMT = 0x20746d66, DATA = 0x61746164;

    private final int numChannels;
    private final long sampleRate;
    private final ByteBuffer data;

    private WavFile(int numChannels, long sampleRate, ByteBuffer data) {
      this.numChannels = numChannels;
      this.sampleRate = sampleRate;
      this.data = data;
    }

    public static WavFile openWavFile(Context context, String fileName)
        throws IOException, WavFileException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = context.getAssets().open(fileName)) {
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
          bytes.write(chunk, 0, n);
        }
      }
      ByteBuffer file = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
      if (file.limit() < 12 || file.getInt(0) != RIFF || file.getInt(8) != WAVE) {
        throw new WavFileException("Not a WAVE file: " + fileName);
      }
      int channels = 0, bits = 0;
      long rate = 0;
      // Chunks follow the 12-byte RIFF header; fmt comes before data.
      for (int pos = 12; pos + 8 <= file.limit(); ) {
        int id = file.getInt(pos), size = file.getInt(pos + 4);
        pos += 8;
        if (id == FMT) {
          if (file.getShort(pos) != 1) {
            throw new WavFileException("Not PCM: " + fileName);
          }
          channels = file.getShort(pos + 2);
          rate = file.getInt(pos + 4) & 0xffffffffL;
          bits = file.getShort(pos + 14);
        } else if (id == DATA) {
          if (bits != 16 || channels < 1) {
            throw new WavFileException("Only 16-bit PCM is read: " + fileName);
          }
          file.position(pos).limit(Math.min(pos + size, file.limit()));
          return new WavFile(channels, rate, file.slice().order(ByteOrder.LITTLE_ENDIAN));
        }
        pos += size + (size & 1);
      }
      throw new WavFileException("No data chunk: " + fileName);
    }

    public int getNumChannels() {
      return numChannels;
    }

    public long getNumFrames() {
      return data.limit() / (2L * numChannels);
    }

    public long getSampleRate() {
      return sampleRate;
    }

    /**
     * Reads up to numFramesToRead frames, channels interleaved, as floats in [-1, 1), and returns
     * how many frames were read.
     */
    public int readFrames(float[] sampleBuffer, int numFramesToRead) throws IOException, WavFileException {
      int frames = (int) Math.min(numFramesToRead, data.remaining() / (2L * numChannels));
      for (int i = 0; i < frames * numChannels; i++) {
        sampleBuffer[i] = data.getShort() / 32768f;
      }
      return frames;
    }
  }
}
