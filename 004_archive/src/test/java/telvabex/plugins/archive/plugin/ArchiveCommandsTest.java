package telvabex.plugins.archive.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Copy, move and restore through BackupWrapperCommand and RestoreWrapperCommand. */
class ArchiveCommandsTest {

    @TempDir
    Path dir;

    private PluginStandIns si;

    @BeforeEach
    void start() throws Exception {
        si = new PluginStandIns(dir);
        si.addAccount("main", "secret", "media");
    }

    @AfterEach
    void stop() {
        si.close();
    }

    @Test
    void copyArchivesTheFileAndRecordsTheArchiveOnTheClip() throws Exception {
        int clip = si.clip("proj/a.mov");

        String output = si.run("run 3 admin 0 " + clip + " media");

        assertTrue(output.contains("text 'Vault' = media"), output);
        assertEquals("1 copy job queued", PluginStandIns.message(output));
        assertEquals(4, ((Number)si.waitForJobs().get(0).get("statusCode")).intValue());
        String key = dir.resolve("proj/a.mov").toString().substring(1);
        assertEquals("Copy complete", si.field(clip, "status"));
        assertEquals("1", si.field(clip, "numArchives"));
        assertEquals("media/" + key, si.field(clip, "location"));
        assertFalse(((String)si.field(clip, "msxObjectID")).isEmpty());
        assertTrue(((String)si.field(clip, "history")).contains("admin: Copy complete to media/" + key));
        assertTrue(Files.exists(dir.resolve("proj/a.mov")));
    }

    @Test
    void movePurgesTheFileAndItsEmptyFolders() throws Exception {
        si.file("keep.txt");
        int clip = si.clip("proj/sub/b.mov");

        assertEquals("1 move job queued", PluginStandIns.message(si.run("run 4 admin 0 " + clip + " media")));
        si.waitForJobs();

        assertEquals("Move complete", si.field(clip, "status"));
        assertFalse(Files.exists(dir.resolve("proj")));
        assertTrue(Files.exists(dir.resolve("keep.txt")));
    }

    @Test
    void restoreBringsAMovedFileBack() throws Exception {
        si.file("keep.txt");
        int clip = si.clip("b.mov");
        si.run("run 4 admin 0 " + clip + " media");
        si.waitForJobs();
        assertFalse(Files.exists(dir.resolve("b.mov")));

        assertEquals("1 restore job queued", PluginStandIns.message(si.run("run 5 admin 0 " + clip)));
        si.waitForJobs();

        assertEquals("Restore complete", si.field(clip, "status"));
        assertEquals("media of b.mov", Files.readString(dir.resolve("b.mov")));
        assertFalse(Files.exists(dir.resolve("b.mov.$$$")));
        assertFalse(((String)si.field(clip, "dateLastRestored")).isEmpty());
    }

    @Test
    void refusedClipsAreListedWithTheirReasons() throws Exception {
        int archived = si.clip("a.mov");
        si.run("run 3 admin 0 " + archived + " media");
        si.waitForJobs();
        int offline = si.host.addClip("gone.mov", dir.resolve("gone.mov").toString());
        int notArchived = si.clip("c.mov");

        String copy = si.run("run 3 admin 0 " + offline + " media");
        assertTrue(copy.contains("result mode 4: 0 copy jobs queued, 1 not queued"), copy);
        assertTrue(copy.contains("<li>gone.mov is offline - mapped physical media not found:<br/>"), copy);

        String restore = si.run("run 5 admin 0 " + archived + "," + notArchived);
        assertTrue(restore.contains("<li>Warning: skipping 'a.mov', file exists.</li><li>c.mov has not been archived</li>"), restore);

        si.run("run 1 admin 0 - event=excludeExistingFromRestore excludeExistingFromRestore=no");
        Files.setLastModifiedTime(dir.resolve("a.mov"), FileTime.fromMillis(System.currentTimeMillis() + 60000));
        assertTrue(si.run("run 5 admin 0 " + archived).contains("a.mov file at restore location has been updated since last archive"));
        assertEquals(1, si.host.getJobs().size());
    }
}
