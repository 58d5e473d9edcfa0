/*
 * Tests the Baidu helpers against BaiduStandIn: token caching and refusal in AccessTokenUtil,
 * audio formats from Speaker, and text or function replies from UnitChat. Both credential pairs
 * are registered before the server starts, so either is accepted.
 */
package baidu;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.BaiduStandIn;

/** Against the Baidu stand-in, which accepts the credentials set here (the code's placeholders among them). */
class BaiduTest {

    @BeforeAll
    static void start() throws Exception {
        BaiduStandIn.credentials.put("YOUR_API_KEY", "YOUR_SECRET_KEY");
        BaiduStandIn.credentials.put("test-id", "test-secret");
        BaiduStandIn.start();
    }

    @Test
    void tokensAreCachedForTheirLifetimeAndUnknownCredentialsRefused() throws Exception {
        // A 3-second lifetime makes expiry observable within the test; the long lifetime is
        // restored at the end so later tokens stay cached.
        BaiduStandIn.expiresIn = 3;
        AccessTokenUtil tokens = new AccessTokenUtil("test-id", "test-secret");
        int before = BaiduStandIn.tokensIssued;
        String token = tokens.getAccessToken();
        Thread.sleep(200); // expires_in is in seconds
        assertEquals(token, tokens.getAccessToken());
        // Only one token was issued for both calls, so the second came from the cache.
        assertEquals(before + 1, BaiduStandIn.tokensIssued);
        // 3.2 s after issue exceeds the 3-second lifetime, so the next call must fetch a new
        // token.
        Thread.sleep(3200);
        assertNotEquals(token, tokens.getAccessToken());
        BaiduStandIn.expiresIn = 2592000;

        // A wrong secret surfaces as AuthException carrying the server's error text.
        AuthException refused = assertThrows(AuthException.class, () -> new AccessTokenUtil("test-id", "wrong").getAccessToken());
        assertEquals("unknown client id or secret", refused.getMessage());
    }

    @Test
    void speechComesInTheFormatAsked() {
        Speaker speaker = new Speaker();
        byte[] mp3 = speaker.speak("有运费险的", 3);
        assertTrue(mp3.length > 1000);
        // MP3 data begins with an ID3 tag or with a frame sync byte 0xFF.
        assertTrue((mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3') || (mp3[0] & 0xFF) == 0xFF);
        byte[] wav = speaker.speak("有运费险的", 6);
        assertEquals("RIFF", new String(wav, 0, 4));
        byte[] pcm16k = speaker.speak("有运费险的", 4);
        byte[] pcm8k = speaker.speak("有运费险的", 5);
        // Format 4 is 16 kHz and format 5 is 8 kHz raw PCM of the same text, so the first is about
        // twice as long, within 5%.
        assertEquals(2.0, pcm16k.length / (double) pcm8k.length, 0.05);
    }

    @Test
    void unitChatSaysTextOrCallsAFunctionWithSlots() throws Exception {
        UnitChat chat = new UnitChat("session-1", "terminal-1", List.of("skill-1"));
        assertEquals("收到：你好", chat.getAnswer("你好"));
        @SuppressWarnings("unchecked")
        Map<String, Object> function = (Map<String, Object>) chat.getAnswer("160，100斤");
        // A numeric utterance returns a map naming the function and its slots in order instead of
        // text, and a blank query returns null.
        assertEquals("NUMBERS", function.get("func"));
        assertEquals(List.of(Map.of("name", "number_1", "value", "160"), Map.of("name", "number_2", "value", "100")), function.get("slots"));
        assertNull(chat.getAnswer(" "));
    }
}
