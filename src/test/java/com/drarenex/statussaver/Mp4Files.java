/*
 * Builds a minimal MP4 in memory and can write it to disk with a chosen modification time, for
 * tests that list and play local videos. mp4 lays out ftyp, moov and mdat in that order, and every
 * box is assembled with the box and ints helpers. The moov describes one video track whose samples
 * in mdat are all zero bytes, so only the container's timing and sizes reach the player.
 */
package com.drarenex.statussaver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Real MP4 files for the tests: one H.263 video track of 10 frames a second. No decoder plays it
 * under Robolectric, so ExoPlayer runs it on its own clock, which the main looper's clock drives.
 */
class Mp4Files {

    /**
     * Creates the folder if needed and overwrites any file of that name. The time is stamped after
     * the bytes are written, because writing would set it to now.
     */
    static File write(File dir, String name, int seconds, long lastModified) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(mp4(seconds, 320, 240));
        }
        file.setLastModified(lastModified);
        return file;
    }

    static byte[] mp4(int seconds, int width, int height) {
        // For example, seconds 3 gives 30 frames of 16 bytes: mdat holds 480 bytes and is 488 long
        // with its header.
        int frames = seconds * 10;
        int frameSize = 16;
        byte[] ftyp = box("ftyp", "isom".getBytes(), ints(0), "isom".getBytes());
        byte[] entry = ByteBuffer.allocate(78).putInt(0).putShort((short) 0).putShort((short) 1).put(new byte[16])
                .putShort((short) width).putShort((short) height).putInt(0x480000).putInt(0x480000).putInt(0)
                .putShort((short) 1).put(new byte[32]).putShort((short) 24).putShort((short) -1).array();
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        byte[] moov = new byte[0];
        // the chunk offset points past the moov box, whose size the first pass finds
        for (int pass = 0; pass < 2; pass++) {
            // The + 8 skips the mdat header, so the offset lands on the first sample. On the first
            // pass moov is empty and the offset is too small. The second pass uses the first
            // pass's moov length, which is already final because the offset is always a four-byte
            // int.
            int dataOffset = ftyp.length + moov.length + 8;
            // One stts entry gives every sample 100 units; against the mdhd timescale of 1000 that
            // is 10 a second. stsc puts all samples in one chunk, stsz gives one shared size, and
            // stco holds that chunk's offset.
            byte[] stbl = box("stbl", box("stsd", ints(0, 1), box("H263", entry)),
                    box("stts", ints(0, 1, frames, 100)), box("stsc", ints(0, 1, 1, frames, 1)),
                    box("stsz", ints(0, frameSize, frames)), box("stco", ints(0, 1, dataOffset)));
            byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 1000, seconds * 1000, 0)),
                    box("hdlr", ints(0, 0), "vide".getBytes(), ints(0, 0, 0), new byte[1]), box("minf", stbl));
            byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, seconds * 1000, 0, 0, 0), matrix,
                    ints(width << 16, height << 16));
            moov = box("moov", box("mvhd", ints(0, 0, 0, 1000, seconds * 1000)), box("trak", tkhd, mdia));
        }
        // The buffer size is ftyp, moov, the mdat header and the samples, so it is filled exactly.
        return ByteBuffer.allocate(ftyp.length + moov.length + 8 + frames * frameSize).put(ftyp).put(moov)
                .put(box("mdat", new byte[frames * frameSize])).array();
    }

    /**
     * Each box is a four-byte big-endian size that counts its own eight-byte header, then the
     * type, then the parts in order. For example, box("mdat", 480 bytes) is 488 long.
     */
    private static byte[] box(String type, byte[]... parts) {
        int size = 8;
        for (byte[] part : parts) {
            size += part.length;
        }
        ByteBuffer box = ByteBuffer.allocate(size).putInt(size).put(type.getBytes());
        for (byte[] part : parts) {
            box.put(part);
        }
        return box.array();
    }

    /**
     * Each value becomes four big-endian bytes; ints(0) is four zero bytes.
     */
    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }
}
