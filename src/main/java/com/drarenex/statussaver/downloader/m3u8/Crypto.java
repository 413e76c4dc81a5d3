package com.drarenex.statussaver.downloader.m3u8;

import com.drarenex.statussaver.utils.NetworkUtility;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * HLS AES-128 segment decryption (RFC 8216, 4.3.2.4): the key named by an #EXT-X-KEY line
 * decrypts each segment with AES-128-CBC and PKCS7 padding. Without an IV attribute the IV is the
 * segment's media sequence number as a 16-byte big-endian value.
 */
public class Crypto {

    /**
     * A quoted value may contain commas, so the quoted form is tried first and the bare form stops
     * at the next comma.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final String mBaseUrl;
    private byte[] mKey;
    private byte[] mIv;
    private long mMediaSequence;

    /**
     * @param baseUrl the media playlist's URL (M3u8Link.mUrl), which relative key URIs resolve
     *                against
     * @param hexKey  a 16-byte key already known, in hex, or null to take it from the key line
     */
    public Crypto(String baseUrl, String hexKey) {
        mBaseUrl = baseUrl;
        if (hexKey != null) {
            mKey = hexToBytes(hexKey);
        }
    }

    /**
     * Applies an #EXT-X-KEY line: METHOD=AES-128 fetches the key from its URI and takes the IV
     * attribute when present; METHOD=NONE (or a key that cannot be fetched) leaves no key, so
     * segments are read as they are.
     */
    public void updateKeyString(String keyLine) {
        // Both are cleared before parsing. METHOD=NONE, a missing URI or a failed fetch then
        // leaves no key, and an IV from an earlier key line never carries over.
        mKey = null;
        mIv = null;
        if (keyLine == null) {
            return;
        }
        String method = null;
        String uri = null;
        String iv = null;
        int start = keyLine.indexOf(':');
        // Attributes follow the tag's colon. A line without a colon is scanned whole.
        Matcher matcher = ATTRIBUTE.matcher(start > -1 ? keyLine.substring(start + 1) : keyLine);
        while (matcher.find()) {
            String value = matcher.group(2).trim();
            if (value.startsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            switch (matcher.group(1)) {
                case "METHOD":
                    method = value;
                    break;
                case "URI":
                    uri = value;
                    break;
                case "IV":
                    iv = value;
                    break;
            }
        }
        if (!"AES-128".equalsIgnoreCase(method) || uri == null) {
            return;
        }
        try {
            byte[] key = NetworkUtility.getByteDataFromServer(resolveUrl(uri));
            // Only a 16-byte body is taken as an AES-128 key. Anything else leaves no key, so
            // segments pass through undecrypted.
            if (key != null && key.length == 16) {
                mKey = key;
                if (iv != null) {
                    mIv = hexToBytes(iv);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The media sequence number of the next segment, used as its IV when the key line gives none.
     */
    public void setMediaSequence(long mediaSequence) {
        mMediaSequence = mediaSequence;
    }

    public boolean hasKey() {
        return mKey != null;
    }

    /**
     * Returns a stream that yields the decrypted segment, or the stream itself when no key is
     * loaded.
     */
    public InputStream wrapInputStream(InputStream in) {
        if (mKey == null) {
            return in;
        }
        try {
            // For AES's 16-byte blocks, Java's PKCS5Padding is the same padding as PKCS7.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mKey, "AES"),
                    new IvParameterSpec(mIv != null ? mIv : sequenceIv(mMediaSequence)));
            return new CipherInputStream(in, cipher);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String resolveUrl(String uri) throws MalformedURLException {
        return mBaseUrl == null ? uri : new URL(new URL(mBaseUrl), uri).toString();
    }

    private static byte[] sequenceIv(long sequence) {
        byte[] iv = new byte[16];
        // Only the low 8 bytes are filled and the high 8 stay zero. Sequence 258 gives byte 14 =
        // 0x01 and byte 15 = 0x02.
        for (int i = 15; i >= 8; i--) {
            iv[i] = (byte) sequence;
            sequence >>>= 8;
        }
        return iv;
    }

    /**
     * "0x00ff..." or "00ff..." to bytes; an IV shorter than 16 bytes is right-aligned.
     */
    private static byte[] hexToBytes(String hex) {
        if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        // An odd-length string gets a leading zero, so "abc" reads as 0x0abc.
        if (hex.length() % 2 == 1) {
            hex = "0" + hex;
        }
        // The result is at least 16 bytes and shorter input is padded with leading zeros: "0x01"
        // gives 15 zero bytes then 0x01. Longer input keeps its full length.
        int length = Math.max(16, hex.length() / 2);
        byte[] bytes = new byte[length];
        int offset = length - hex.length() / 2;
        for (int i = 0; i < hex.length() / 2; i++) {
            bytes[offset + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
