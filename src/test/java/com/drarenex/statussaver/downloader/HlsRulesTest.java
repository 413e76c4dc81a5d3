/*
 * Checks how PlaylistObj.allLinks turns a master or media playlist into M3u8Link variants and
 * segment lists. It also checks how Crypto and downloadSegmentToFile decrypt AES-128 segments. A
 * LocalServer on loopback serves everything: setUp starts it with the key at /a/b/keys/k.bin, each
 * test adds its playlists, and tearDown stops it. Segment URLs are compared only after segmentUrl
 * joins relative entries to the variant's mStreamUrlCommanPart, so the assertions hold whether the
 * parser stores absolute or relative URLs. Encrypted test data comes from encrypt under KEY.
 */
package com.drarenex.statussaver.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.drarenex.statussaver.downloader.m3u8.Crypto;
import com.drarenex.statussaver.downloader.m3u8.M3u8Link;
import com.drarenex.statussaver.downloader.m3u8.PlaylistObj;
import com.drarenex.statussaver.downloader.m3u8.SegmentsInfo;
import com.drarenex.statussaver.downloader.m3u8.VideoDownloadLink;
import com.drarenex.statussaver.testutil.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The HLS rules that downloads rest on: a master playlist's variants and segments with relative
 * URIs (RFC 8216 / RFC 3986), media sequence numbers, and AES-128 segments decrypted with the
 * key from the playlist and the IV of the key line or of the sequence number.
 */
@RunWith(RobolectricTestRunner.class)
public class HlsRulesTest {

    /**
     * Sixteen ASCII bytes make an AES-128 key; both the served k.bin and encrypt use it, so
     * decryption matches only when Crypto fetched this file.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    private LocalServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new LocalServer().add("/a/b/keys/k.bin", KEY, "application/octet-stream");
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    @Test
    public void masterVariantsAndSegmentUrisResolveAgainstTheirPlaylists() throws Exception {
        String host = mServer.url("").substring("http:".length());
        // The 360 variant comes first and the 1080 variant lists its attributes in the other
        // order. The assertions expect 1080 at index 0 and read both attributes whatever their
        // order.
        mServer.add("/a/b/master.m3u8", "#EXTM3U\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n360/index.m3u8\n"
                        + "#EXT-X-STREAM-INF:RESOLUTION=1920x1080,BANDWIDTH=3000000\n" + host + "/a/1080.m3u8\n",
                        "application/x-mpegURL")
                .add("/a/b/360/index.m3u8", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n"
                        + "#EXTINF:10\ns.ts\n#EXTINF:10\n../../seg/t.ts\n#EXTINF:10\n/abs/u.ts\n#EXT-X-ENDLIST\n",
                        "application/x-mpegURL")
                .add("/a/1080.m3u8", "#EXTM3U\n#EXTINF:10,\nv.ts\n#EXT-X-ENDLIST\n", "application/x-mpegURL");

        VideoDownloadLink link = PlaylistObj.allLinks(new URL(mServer.url("/a/b/master.m3u8")), null,
                new ArrayList<>(), "clip.m3u8", null);

        List<M3u8Link> variants = link.getM3u8LinkList();
        assertEquals(1080, variants.get(0).mStreamQualityInt);
        assertEquals(3000000, variants.get(0).mBandwidth);
        assertEquals(mServer.url("/a/1080.m3u8"), variants.get(0).mUrl);
        assertEquals(mServer.url("/a/v.ts"), segmentUrl(variants.get(0), 0));

        M3u8Link low = variants.get(1);
        assertEquals("360p", low.getQualityName());
        // The expected name joins the base of the passed "clip.m3u8" with the variant height:
        // clip_360.
        assertEquals("clip_360", low.mM3u8FileName);
        assertEquals(mServer.url("/a/b/360/index.m3u8"), low.mUrl);
        // Three 10 s segments make 30 s, and 30 × 800000 bit/s ÷ 8 gives 3,000,000 bytes.
        assertEquals(3000000, low.mTotalSize); // 30 s at 800 kbit/s
        assertEquals(mServer.url("/a/b/360/s.ts"), segmentUrl(low, 0));
        // ../../seg/t.ts against /a/b/360/ drops two path levels, giving /a/seg/t.ts.
        assertEquals(mServer.url("/a/seg/t.ts"), segmentUrl(low, 1));
        // A URI that starts with / replaces the whole path of the playlist URL.
        assertEquals(mServer.url("/abs/u.ts"), segmentUrl(low, 2));
        assertEquals(7, low.mSegmentInfo.get(0).mSeqNumber);
        // Numbering starts at #EXT-X-MEDIA-SEQUENCE 7, so the third segment is 7 + 2 = 9.
        assertEquals(9, low.mSegmentInfo.get(2).mSeqNumber);
    }

    /** Serves a master playlist whose variant i is /m/v{i}.m3u8 at (i + 1) * 100 kbit/s. */
    private List<M3u8Link> variants(String... playlists) throws Exception {
        StringBuilder master = new StringBuilder("#EXTM3U\n");
        for (int i = 0; i < playlists.length; i++) {
            // Variant 0 gets 100000 and variant 1 gets 200000. All share 640x360, so the variants
            // differ only in bandwidth and URI.
            master.append("#EXT-X-STREAM-INF:BANDWIDTH=").append((i + 1) * 100000).append(",RESOLUTION=640x360\nv").append(i).append(".m3u8\n");
            // #EXT-X-ENDLIST is appended here, so callers pass playlists without it.
            mServer.add("/m/v" + i + ".m3u8", playlists[i] + "#EXT-X-ENDLIST\n", "application/x-mpegURL");
        }
        mServer.add("/m/master.m3u8", master.toString(), "application/x-mpegURL");
        return PlaylistObj.allLinks(new URL(mServer.url("/m/master.m3u8")), null, new ArrayList<>(), "clip.m3u8", null).getM3u8LinkList();
    }

    @Test
    public void variantWithoutSegmentsIsLeftOut() throws Exception {
        List<M3u8Link> variants = variants("#EXTM3U\n#EXTINF:10,\ns.ts\n", "#EXTM3U\n");
        // The second variant has no #EXTINF entries, so only the first one is kept.
        assertEquals(1, variants.size());
        assertEquals(mServer.url("/m/s.ts"), segmentUrl(variants.get(0), 0));
    }

    @Test
    public void tagBetweenExtinfAndUriKeepsTheSegment() throws Exception {
        // A tag between #EXTINF and its URI must not drop a.ts or shift b.ts into its place.
        String playlist = "#EXTM3U\n#EXTINF:10,\n#EXT-X-PROGRAM-DATE-TIME:2024-01-01T00:00:00Z\na.ts\n#EXTINF:10,\nb.ts\n";
        M3u8Link variant = variants(playlist).get(0);
        assertEquals(mServer.url("/m/a.ts"), segmentUrl(variant, 0));
        assertEquals(mServer.url("/m/b.ts"), segmentUrl(variant, 1));
        // the same playlist opened directly
        M3u8Link media = PlaylistObj.allLinks(new URL(mServer.url("/m/v0.m3u8")), null, new ArrayList<>(), "clip.m3u8", null)
                .getM3u8LinkList().get(0);
        assertEquals(mServer.url("/m/a.ts"), segmentUrl(media, 0));
        // Opened as a media playlist, allLinks still yields one M3u8Link holding both segments.
        assertEquals(2, media.mSegmentInfo.size());
    }

    @Test
    public void initSegmentUrlStopsAtItsUri() throws Exception {
        // The first segment must be init.mp4 alone. The URI value ends at its closing quote and
        // leaves ,BYTERANGE out.
        M3u8Link variant = variants("#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\",BYTERANGE=\"800@0\"\n#EXTINF:10,\na.m4s\n").get(0);
        assertEquals(mServer.url("/m/init.mp4"), segmentUrl(variant, 0));
    }

    private static String segmentUrl(M3u8Link link, int index) {
        String url = link.mSegmentInfo.get(index).mSegmentUrl;
        // startsWith("http") also passes https URLs through unchanged; anything else is taken as
        // relative to the variant's common part.
        return url.startsWith("http") ? url : link.mStreamUrlCommanPart + url;
    }

    @Test
    public void aes128SegmentIsDecryptedWithKeyAndIv() throws Exception {
        // Random(1) gives the same 5000 bytes on each run. 5000 is not a multiple of 16, so the
        // padding is exercised: the ciphertext is 313 × 16 = 5008 bytes.
        byte[] plain = new byte[5000];
        new java.util.Random(1).nextBytes(plain);
        // Relative key URIs resolve against this URL; nothing needs to be served there in this
        // test.
        String playlist = mServer.url("/a/b/360/index.m3u8");
        byte[] iv = new byte[16];
        for (int i = 0; i < 16; i++) {
            // The bytes 0 to 15 match the hex IV written in the key line below.
            iv[i] = (byte) i;
        }

        // IV given by the key line, key URI relative to the playlist
        Crypto crypto = new Crypto(playlist, null);
        // ../keys/k.bin against /a/b/360/ gives /a/b/keys/k.bin, the path registered in setUp.
        crypto.updateKeyString("#EXT-X-KEY:METHOD=AES-128,URI=\"../keys/k.bin\",IV=0x000102030405060708090a0b0c0d0e0f");
        assertArrayEquals(plain, crypto.wrapInputStream(new ByteArrayInputStream(encrypt(plain, iv))).readAllBytes());

        // No IV: the segment's media sequence number is the IV
        byte[] sequenceIv = new byte[16];
        // Without an IV attribute, RFC 8216 uses the media sequence number as a big-endian 128-bit
        // IV, so sequence 9 sets only the last byte.
        sequenceIv[15] = 9;
        mServer.add("/a/b/360/u.ts", encrypt(plain, sequenceIv), "video/mp2t");
        Crypto fromSequence = new Crypto(playlist, null);
        fromSequence.updateKeyString("#EXT-X-KEY:METHOD=AES-128,URI=\"" + mServer.url("/a/b/keys/k.bin") + "\"");
        File temp = new File(RuntimeEnvironment.getApplication().getCacheDir(), "seg");
        // The segment u.ts with base /a/b/360/ is fetched from the server, and the 9 given to
        // SegmentsInfo must yield the IV above. The returned path names the file written.
        String saved = PlaylistObj.downloadSegmentToFile(new SegmentsInfo("u.ts", null, 0, 0, 9),
                mServer.url("/a/b/360/"), fromSequence, temp.getPath(), null, null);
        assertArrayEquals(plain, Files.readAllBytes(new File(saved).toPath()));

        // METHOD=NONE leaves segments as they are
        Crypto none = new Crypto(playlist, null);
        none.updateKeyString("#EXT-X-KEY:METHOD=NONE");
        assertFalse(none.hasKey());
        InputStream in = new ByteArrayInputStream(plain);
        // assertSame requires that the very same stream comes back, not a wrapper around it.
        assertSame(in, none.wrapInputStream(in));
    }

    private static byte[] encrypt(byte[] plain, byte[] iv) throws Exception {
        // HLS AES-128 is CBC with PKCS7 padding, which Java names PKCS5Padding for 16-byte blocks.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(plain);
    }

}
