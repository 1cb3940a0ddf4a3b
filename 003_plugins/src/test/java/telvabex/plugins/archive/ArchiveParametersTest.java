/*
 * Exercises ArchiveParameters: saving and restoring a snapshot of the last archive, the status
 * text chosen from the archive count, the snapshot and two flags, and a history kept both as text
 * and as JSON entries.
 */
package telvabex.plugins.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ArchiveParametersTest {

    /**
     * Builds parameters with every field set and one archive counted, then saves the snapshot, so
     * that tests can change fields afterwards and see what restoring brings back.
     */
    private static ArchiveParameters archived() {
        ArchiveParameters params = new ArchiveParameters("Tape");
        params.setServiceName("Tape Store");
        params.setAccountIdentifier("acct1");
        params.setObjectId("vol/a/clip.mov");
        params.setLocation("shelf1");
        params.setMediaFilePath("/vol/a/clip.mov");
        params.setDate("2026-01-02 03:04:05");
        params.setNumArchives(1);
        params.saveLastArchived();
        return params;
    }

    @Test
    void lastArchivedParamsAreRestoredButTheCurrentMediaPathIsKept() {
        ArchiveParameters params = archived();
        params.setObjectId("other/key.mov");
        params.setLocation("shelf2");
        params.setMediaFilePath("/vol/b/clip.mov");

        // Expects the object id, location and account to come back from the snapshot while the
        // media path set after it stays.
        params.restoreLastArchived("fallback");

        assertEquals("vol/a/clip.mov", params.getObjectId());
        assertEquals("shelf1", params.getLocation());
        assertEquals("acct1", params.getAccountIdentifier());
        assertEquals("/vol/b/clip.mov", params.getMediaFilePath());
    }

    @Test
    void migrationAccountIsUsedWhenTheSnapshotHasNone() {
        ArchiveParameters params = new ArchiveParameters("Tape");
        params.setObjectId("k");
        params.saveLastArchived();
        // The snapshot holds no account, so the argument given to restoreLastArchived is expected
        // to become the account.
        params.restoreLastArchived("migrated");
        assertEquals("migrated", params.getAccountIdentifier());
    }

    @Test
    void clipArchiveStatusFollowsCountSnapshotAndFlags() {
        // With a count, a snapshot and every field set, the status is expected to name the
        // service, the location and the stored date.
        assertEquals("Archived [Copy complete] to 'Tape Store' (shelf1) at 2026-01-02 03:04:05",
                archived().generateClipArchiveStatus("Copy complete", false, false));

        ArchiveParameters linked = new ArchiveParameters("Tape");
        linked.setNumArchives(1);
        linked.saveLastArchived();
        // The same count and snapshot, but without those fields, are expected to give text that
        // starts "Linked to '" instead.
        assertTrue(linked.generateClipArchiveStatus("Copy complete", false, false).startsWith("Linked to '"));

        ArchiveParameters inProgress = new ArchiveParameters("Tape");
        // With no count or snapshot, a true first flag is expected to give the "Archiving [...]"
        // prefix; with both flags false, only the bracketed status with a leading space is left.
        assertTrue(inProgress.generateClipArchiveStatus("Copy running", true, false).startsWith("Archiving [Copy running]"));
        assertEquals(" [Copy queued]", inProgress.generateClipArchiveStatus("Copy queued", false, false));
    }

    @Test
    void historyEntriesAreKeptAsTextAndJson() throws Exception {
        ArchiveParameters params = new ArchiveParameters("Tape");
        params.addPurgeEntryToHistory("alice", "media");
        // The second purge entry carries an error code and message. The test expects two JSON
        // entries, "Purge proxy failed" as the second entry's Update, the text history ending with
        // the user, the update and the message in parentheses, and the message as the purge error.
        params.addPurgeEntryToHistory("alice", "proxy", ArchiveError.ERROR_DELETE_FAILED, "locked");
        assertEquals(2, params.getNumHistoryJSONEntries());
        assertEquals("Purge proxy failed", params.getHistoryJSON().getJSONArray("entries").getJsonObject(1).getString("Update"));
        assertTrue(params.getHistory().endsWith("alice: Purge proxy failed (locked)"));
        assertEquals("locked", params.getPurgeError());
    }
}
