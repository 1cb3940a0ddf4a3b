/*
 * Runs RestAPI against a HostServer started before and stopped after each test, checking how a 404
 * answer is turned into a result.
 */
package telvabex.plugins.shared.rest.client;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import telvabex.catdv.host.HostServer;
import telvabex.plugins.shared.rest.serialization.JSONObject;

class RestAPITest {

    private HostServer host;
    private RestAPI api;

    @BeforeEach
    void setUp() throws Exception {
        host = HostServer.start(null, false);
        api = new RestAPI(host.getServerURL());
    }

    @AfterEach
    void tearDown() {
        host.stop();
    }

    @Test
    void missingItemIsNullOnGetAndAnErrorOnUpdate() throws Exception {
        // getClip asks for null on 404, so a missing clip gives null. updateSourceMedia does not,
        // so the same status is expected as an IOException whose message holds "HTTP 404".
        assertNull(api.getClip(404));
        IOException ex = assertThrows(IOException.class, () -> api.updateSourceMedia(404, new JSONObject()));
        assertTrue(ex.getMessage().contains("HTTP 404"), ex.getMessage());
    }
}
