package telvabex.plugins.archive.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Copy, move and restore through BackupWrapperCommand and RestoreWrapperCommand. */
class ArchiveCommandsTest extends PluginStandIns {

    @BeforeEach
    void addMainAccount() {
        addAccount("main", "secret", "media");
    }

    @Test
    void copyArchivesTheFileAndRecordsTheArchiveOnTheClip() throws Exception {
        int clip = clip("proj/a.mov");

        String output = run("run 3 admin 0 " + clip + " media");

        assertTrue(output.contains("text 'Vault' = media"), output);
        assertEquals("1 copy job queued", message(output));
        assertEquals(4, ((Number)waitForJobs().get(0).get("statusCode")).intValue());
        // The vault key is the file's absolute path without its leading "/", so /tmp/x/proj/a.mov
        // gives tmp/x/proj/a.mov. Location and history prefix that key with the vault name.
        String key = dir.resolve("proj/a.mov").toString().substring(1);
        assertEquals("Copy complete", field(clip, "status"));
        assertEquals("1", field(clip, "numArchives"));
        assertEquals("media/" + key, field(clip, "location"));
        assertFalse(((String)field(clip, "msxObjectID")).isEmpty());
        assertTrue(((String)field(clip, "history")).contains("admin: Copy complete to media/" + key));
        assertTrue(Files.exists(dir.resolve("proj/a.mov")));
    }

    @Test
    void movePurgesTheFileAndItsEmptyFolders() throws Exception {
        int clip = clip("proj/sub/b.mov");

        assertEquals("1 move job queued", message(run("run 4 admin 0 " + clip + " media")));
        waitForJobs();

        assertEquals("Move complete", field(clip, "status"));
        // The move removes b.mov and the emptied sub and proj folders. It stops at the temp dir,
        // which keep.txt keeps non-empty.
        assertFalse(Files.exists(dir.resolve("proj")));
        assertTrue(Files.exists(dir.resolve("keep.txt")));
    }

    @Test
    void restoreBringsAMovedFileBack() throws Exception {
        int clip = clip("b.mov");
        run("run 4 admin 0 " + clip + " media");
        waitForJobs();
        assertFalse(Files.exists(dir.resolve("b.mov")));

        assertEquals("1 restore job queued", message(run("run 5 admin 0 " + clip)));
        waitForJobs();

        assertEquals("Restore complete", field(clip, "status"));
        assertEquals("media of b.mov", Files.readString(dir.resolve("b.mov")));
        assertFalse(Files.exists(dir.resolve("b.mov.$$$")));
        assertFalse(((String)field(clip, "dateLastRestored")).isEmpty());
    }

    @Test
    void refusedClipsAreListedWithTheirReasons() throws Exception {
        int archived = clip("a.mov");
        run("run 3 admin 0 " + archived + " media");
        waitForJobs();
        // The path is registered without writing a file, so the clip is offline.
        int offline = host.addClip("gone.mov", dir.resolve("gone.mov").toString());
        int notArchived = clip("c.mov");

        String copy = run("run 3 admin 0 " + offline + " media");
        assertTrue(copy.contains("result mode 4: 0 copy jobs queued, 1 not queued"), copy);
        assertTrue(copy.contains("<li>gone.mov is offline - mapped physical media not found:<br/>"), copy);

        String restore = run("run 5 admin 0 " + archived + "," + notArchived);
        // a.mov still exists locally, so by default its restore is skipped; c.mov was never
        // copied.
        assertTrue(restore.contains("<li>Warning: skipping 'a.mov', file exists.</li><li>c.mov has not been archived</li>"), restore);

        // With excludeExistingFromRestore turned off, an existing file is no longer skipped
        // outright, so the newer-file check below applies instead.
        run("run 1 admin 0 - event=excludeExistingFromRestore excludeExistingFromRestore=no");
        // A modification time one minute ahead makes the local file newer than its archive.
        Files.setLastModifiedTime(dir.resolve("a.mov"), FileTime.fromMillis(System.currentTimeMillis() + 60000));
        assertTrue(run("run 5 admin 0 " + archived).contains("a.mov file at restore location has been updated since last archive"));
        // Only the first copy made a job, and none of the refused requests queued one.
        assertEquals(1, host.getJobs().size());
    }
}
