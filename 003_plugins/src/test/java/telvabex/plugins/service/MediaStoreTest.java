/*
 * Builds a MediaStore from parsed JSON and checks how it matches media paths to its hires paths.
 * It also checks how it splits a service path into account, container and folder.
 */
package telvabex.plugins.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;

class MediaStoreTest {

    /**
     * Parses the text into a JSONObject and wraps it with a ServiceLog named "Test".
     */
    private static MediaStore store(String json) {
        return new MediaStore((JSONObject)JSON.parse(json), new ServiceLog("Test", false));
    }

    /**
     * Four paths: a proxy path, a hires path with a trailing slash, a hires path with a target,
     * and a service path that has no pathType.
     */
    private static final String STORE = "{\"name\":\"Store1\",\"paths\":["
            + "{\"path\":\"/vol/Proxies/\",\"pathType\":{\"mediaType\":\"proxy\"}},"
            + "{\"path\":\"/vol/Media/\",\"pathType\":{\"mediaType\":\"hires\"}},"
            + "{\"path\":\"/web/media\",\"pathType\":{\"mediaType\":\"hires\",\"target\":\"web\"}},"
            + "{\"path\":\"MatrixStore://acct1/vault1/projects/a\"}]}";

    @Test
    void hiresPathMatchesOnlyAtAPathBoundary() {
        MediaStore mediaStore = store(STORE);
        // trailing separator trimmed, case ignored
        assertEquals("/vol/Media", mediaStore.getHiresPathMatchingMediaPath("/VOL/media/day1/clip.mov"));
        // "/vol/MediaOld" starts with the text "/vol/Media" but is not inside it, so no match is
        // expected.
        assertFalse(mediaStore.hasHiresPathMatchingMediaPath("/vol/MediaOld/clip.mov"));
        // proxy paths and paths for another target are not hires paths
        assertFalse(mediaStore.hasHiresPathMatchingMediaPath("/vol/Proxies/clip.mov"));
        assertFalse(mediaStore.hasHiresPathMatchingMediaPath("/web/media/clip.mov"));
    }

    @Test
    void servicePathIsSplitIntoAccountContainerAndFolder() {
        MediaStore mediaStore = store(STORE);
        assertTrue(mediaStore.hasServicePath("MatrixStore"));
        // The text after the scheme is expected to split at slashes: the first part is the
        // account, the second the container, and the rest the folder.
        ServicePath servicePath = mediaStore.getServicePath("MatrixStore");
        assertEquals("acct1", servicePath.accountIdentifier);
        assertEquals("vault1", servicePath.containerName);
        assertEquals("projects/a", servicePath.folderPath);

        assertFalse(mediaStore.hasServicePath("Other"));
        // With only an account after the scheme, no container is expected.
        assertNull(new ServicePath("MatrixStore", "MatrixStore://acct1").containerName);
    }
}
