/*
 * Checks archive key generation: the static ArchiveServiceConfig helper on its own, and
 * ArchiveJobContext using media stores added to a HostServer that is started and stopped around
 * each test.
 */
package telvabex.plugins.archive.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import telvabex.catdv.host.HostServer;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.matrixstore.MatrixStoreArchiveServiceConfig;
import telvabex.plugins.service.MediaStore;
import telvabex.plugins.shared.rest.client.RestAPI;

class ArchiveKeyTest {

    private HostServer host;
    private ArchiveJobContext jobContext;

    @BeforeEach
    void startHost() throws Exception {
        host = HostServer.start(null, false);
        // The context reads media stores over a RestAPI pointed at that host.
        jobContext = new ArchiveJobContext(new RestAPI(host.getServerURL()), new MatrixStoreArchiveServiceConfig("key-test"));
    }

    @AfterEach
    void stopHost() {
        host.stop();
    }

    @Test
    void configKeysFollowPrefixAndLocationMapping() {
        // A "mirror" key with prefix "/proj" is expected to keep only the prefix, without its
        // slash, and the file name.
        assertEquals("proj/clip.mov", ArchiveServiceConfig.generateArchiveKey("/vol/a/clip.mov", "/proj", "mirror", "B1"));
        // "batchMirror" is expected to put the batch ID before the whole media path.
        assertEquals("B1/vol/a/clip.mov", ArchiveServiceConfig.generateArchiveKey("/vol/a/clip.mov", "", "batchMirror", "B1"));
        // A drive path is expected to turn "C:" into "C" and backslashes into slashes.
        assertEquals("C/media/clip.mov", ArchiveServiceConfig.generateArchiveKey("C:\\media\\clip.mov", "", "mirror", "B1"));
    }

    @Test
    void mediaStoreKeysAreRelativeToTheStoreRoot() throws Exception {
        // The store maps "/vol/media/" to a service path whose folder is "archived".
        host.addMediaStore("Store1", "/vol/media/", "MatrixStore://acct1/vault1/archived");
        MediaStore mediaStore = jobContext.findMediaStoreWithServicePathMatchingMediaPath("MatrixStore", "/vol/media/a/b.mov");

        // the service path's folder, unless the job names a location of its own
        assertEquals("archived/a/b.mov", jobContext.generateArchiveKeyUsingMediaStores("/vol/media/a/b.mov", mediaStore, "", "mirror"));
        assertEquals("loc/a/b.mov", jobContext.generateArchiveKeyUsingMediaStores("/vol/media/a/b.mov", mediaStore, "loc", "mirror"));

        // without a service path store, only the media store mappings give a key
        assertEquals("Store1/a/b.mov", jobContext.generateArchiveKeyUsingMediaStores("/vol/media/a/b.mov", null, "", "mediaStoreAbsolute"));
        // "mediaStoreAbsolute" is expected to start the key with the store name, and
        // "mediaStoreRelative" to drop it.
        assertEquals("a/b.mov", jobContext.generateArchiveKeyUsingMediaStores("/vol/media/a/b.mov", null, "", "mediaStoreRelative"));
        // "mirror" without a store, or a path that is under no store, is expected to give null.
        assertNull(jobContext.generateArchiveKeyUsingMediaStores("/vol/media/a/b.mov", null, "", "mirror"));
        assertNull(jobContext.generateArchiveKeyUsingMediaStores("/other/b.mov", null, "", "mediaStoreAbsolute"));
    }
}
