/*
 * Checks how VideoStreamToken reads a Base64-encoded UTF-8 JSON token. The encode helper builds
 * the input, fromString parses it and toJson writes it back. The tests cover a full token, one
 * without a duration, which gets a default, and one without a signature, which must fail with a
 * RuntimeException.
 */
package videochat.signaling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import io.socket.testutils.RandomBlockJUnit4ClassRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(RandomBlockJUnit4ClassRunner.class)
public class VideoStreamTokenTest {

    /**
     * Encodes the JSON text as UTF-8 bytes and then as Base64, the form fromString takes.
     */
    private static String encode(String json) {
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void decodesAndEncodesTheBase64JsonForm() {
        VideoStreamToken token = VideoStreamToken.fromString(encode(
                "{\"tokenId\":\"t1\",\"host\":\"127.0.0.1:3001\",\"secure\":false,\"signature\":\"sig\",\"duration\":30}"));

        assertEquals("t1", token.getTokenId());
        assertEquals("127.0.0.1:3001", token.getHost());
        assertFalse(token.isSecure());
        assertEquals(30, token.getDuration());
        JSONObject json = token.toJson();
        assertEquals("sig", json.getString("signature"));
        assertEquals(30, json.getInt("duration"));
    }

    @Test
    public void aTokenWithoutDurationGetsTheLargeDefault() {
        VideoStreamToken token = VideoStreamToken.fromString(encode(
                "{\"tokenId\":\"t1\",\"host\":\"h\",\"secure\":true,\"signature\":\"s\"}"));

        // The input has no "duration" key, so both the getter and the written JSON carry 99999999.
        assertEquals(99999999, token.getDuration());
        assertEquals(99999999, token.toJson().getInt("duration"));
    }

    @Test(expected = RuntimeException.class)
    public void aTokenMissingItsSignatureIsRefused() {
        VideoStreamToken.fromString(encode("{\"tokenId\":\"t1\",\"host\":\"h\",\"secure\":true}"));
    }
}
