/*
 * Runs the purge command (6) on clips that copied() first archives through command 3 and waits
 * for. Each test checks the summary message, whether each local file remains and the clip history.
 */
package telvabex.plugins.archive.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** PurgeCommand and its PurgeClipCommand chain on the stand-ins. */
class PurgeCommandTest extends PluginStandIns {

    @BeforeEach
    void addMainAccount() {
        addAccount("main", "secret", "media");
    }

    private int copied(String name) throws Exception {
        int clip = clip(name);
        run("run 3 admin 0 " + clip + " media");
        waitForJobs();
        return clip;
    }

    @Test
    void purgeDeletesCopiedFiles() throws Exception {
        int a = copied("a.mov");
        int b = copied("b.mov");

        assertEquals("Purged 2 clips.", message(run("run 6 admin 0 " + a + "," + b)));

        assertFalse(Files.exists(dir.resolve("a.mov")));
        assertFalse(Files.exists(dir.resolve("b.mov")));
        // The history field gains a purge entry that names the user and the vault.
        assertTrue(((String)field(a, "history")).endsWith("admin: Purged media"));
    }

    @Test
    void aFileChangedSinceItsArchiveIsPurgedOnlyWhenConfirmed() throws Exception {
        int clip = copied("a.mov");
        // Appending changes the file's size and time, so purge sees it as updated since its
        // archive and asks for confirmation.
        Files.writeString(dir.resolve("a.mov"), " changed", StandardOpenOption.APPEND);

        // The trailing Yes answers that prompt, as the submit line's "= Yes" shows, so the file is
        // purged.
        String output = run("run 6 admin 0 " + clip + " - Yes");

        assertTrue(output.contains("label 'Clip 'a.mov' has been updated since it was last archived (date or size mismatch). Are you sure you want to delete it?'"), output);
        assertTrue(output.contains("submit 'Confirm purge' [Yes to all, Yes, No] = Yes"), output);
        assertEquals("Purged 1 clips.", message(output));
        assertFalse(Files.exists(dir.resolve("a.mov")));
    }

    @Test
    void aClipNotArchivedIsNotPurged() throws Exception {
        int clip = clip("a.mov");

        // A refused clip adds its own line before the summary, and its file stays.
        assertEquals("Cannot purge 'a.mov' - Clip not yet archived.\nPurged 0 clips.", message(run("run 6 admin 0 " + clip)));
        assertTrue(Files.exists(dir.resolve("a.mov")));
    }
}
