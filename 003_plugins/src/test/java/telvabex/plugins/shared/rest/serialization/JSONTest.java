package telvabex.plugins.shared.rest.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class JSONTest {

    @Test
    void nestedValuesAndEscapesRoundTrip() {
        JSONObject media = new JSONObject();
        media.put("filePath", "C:\\media\\\"clip\"\n\t\u0001é.mov");
        media.put("fileSize", 12345678901L);
        media.put("ratio", 2.5);
        media.put("proxyPath", null);
        JSONArray history = new JSONArray();
        history.add(new JSONObject());
        history.add(true);
        media.put("history", history);
        JSONObject clip = new JSONObject();
        clip.put("ID", 7);
        clip.put("media", media);

        String text = JSON.stringify(clip);
        JSONObject parsed = JSON.parse(text);

        assertEquals(clip, parsed);
        assertEquals(text, JSON.stringify(parsed));
        assertEquals(Integer.valueOf(7), parsed.getInteger("ID"));
        assertEquals(12345678901L, parsed.getJSONObject("media").getLong("fileSize", 0L));
        assertNull(parsed.getJSONObject("media").getString("proxyPath"));
        assertEquals("none", parsed.getJSONObject("media").getString("proxyPath", "none"));
        assertFalse(parsed.getBoolean("absent", false));
    }

    @Test
    void malformedTextIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> JSON.parse("{\"a\":1"));
        assertThrows(IllegalArgumentException.class, () -> JSON.parse("{\"a\":1} x"));
        assertThrows(IllegalArgumentException.class, () -> JSON.parse("[1,]"));
    }
}
