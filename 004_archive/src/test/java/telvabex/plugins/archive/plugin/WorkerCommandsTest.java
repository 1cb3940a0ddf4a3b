/*
 * Runs the worker commands (7 to 12) and the job queue (2) as host console lines. A worker
 * command's result message is JSON, which runJson parses. Each test adds account "main" on vault
 * "media" first, and copied() archives a clip by worker copy before the test acts on it.
 */
package telvabex.plugins.archive.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import telvabex.plugins.shared.rest.serialization.JSON;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/** The worker commands and the job queue on the stand-ins. */
class WorkerCommandsTest extends PluginStandIns {

    @BeforeEach
    void addMainAccount() {
        addAccount("main", "secret", "media");
    }

    private JSONObject runJson(String line) {
        return JSON.parse(message(run(line)));
    }

    private int copied(String name) throws Exception {
        int clip = clip(name);
        // The three empty arguments leave the account, vault and location overrides unset. The
        // expected job ID is 1, so copied() only passes when it queues the first job of its test.
        assertEquals("{\"success\":true,\"jobIDs\":[1],\"numFiles\":1,\"errors\":[]}", message(run("run 7 admin 0 " + clip + " \"\" \"\" \"\"")));
        waitForJobs();
        return clip;
    }

    @Test
    void workerCopyTakesTheOverridesAsArguments() throws Exception {
        int clip = clip("proj/a.mov");

        // The arguments after the clip are account, vault and location, and they are echoed back
        // as the fields checked below.
        String output = run("run 7 admin 0 " + clip + " main media arch");

        assertTrue(output.contains("text 'Account ID' = main\n  text 'Vault' = media\n  text 'Location' = arch"), output);
        assertEquals(true, JSON.<JSONObject>parse(message(output)).getBoolean("success", false));
        waitForJobs();
        assertEquals("Copy complete", field(clip, "status"));
        // With location "arch", the key is the location plus the file name, so proj/a.mov is
        // stored as arch/a.mov rather than under its full path.
        assertEquals("arch/a.mov", field(clip, "archiveKey"));
    }

    @Test
    void workerRestoreToALocationOverride() throws Exception {
        int clip = copied("a.mov");
        Files.createDirectories(dir.resolve("restored"));

        // The second argument is empty, and the third names the folder the file is restored into.
        assertEquals(1, runJson("run 9 admin 0 " + clip + " \"\" " + dir.resolve("restored")).getInteger("numFiles"));
        waitForJobs();

        assertEquals("Restore complete", field(clip, "status"));
        assertEquals("media of a.mov", Files.readString(dir.resolve("restored/a.mov")));
    }

    @Test
    void workerPurgeReportsEachClip() throws Exception {
        int a = copied("a.mov");
        int b = clip("b.mov");

        JSONObject result = runJson("run 10 admin 0 " + a + "," + b);

        // Only a counts as purged; b is reported in errors instead of failing the whole command.
        assertEquals(1, result.getInteger("numFiles"));
        assertEquals("Cannot purge 'b.mov' - Clip not yet archived.", result.getJSONArray("errors").getJsonObject(0).getString("message"));
        assertFalse(Files.exists(dir.resolve("a.mov")));
    }

    @Test
    void archivedFileByObjectIDIsLinked() throws Exception {
        int clip = copied("a.mov");
        String objectID = (String)field(clip, "msxObjectID");

        // "-" stands where a clip ID goes, and the account, vault and object ID name the archived
        // file.
        JSONObject jsonClip = runJson("run 11 admin 0 - main media " + objectID);

        // Without a media store, the key is the absolute path minus its leading "/", and filePath
        // prefixes it with /MATRIXSTORE/ and the vault.
        String key = dir.resolve("a.mov").toString().substring(1);
        assertEquals("/MATRIXSTORE/media/" + key, jsonClip.getJSONObject("media").getString("filePath"));
        assertEquals(Files.size(dir.resolve("a.mov")), jsonClip.getJSONObject("media").getLong("fileSize"));
        JSONObject metadata = jsonClip.getJSONObject("media").getJSONObject("metadata");
        assertEquals("Linked to existing MatrixStore archive", metadata.getString("telvabex.catdv.archive.MatrixStore.status"));
        assertEquals(objectID, metadata.getString("telvabex.catdv.archive.MatrixStore.msxObjectID"));
        assertEquals("No object returned by MatrixStore for: nosuch", message(run("run 11 admin 0 - main media nosuch")).replace("Failed to generate archive service file: ", ""));
    }

    @Test
    void archivedFileByMediaPathIsFoundThroughTheMediaStore() throws Exception {
        host.addMediaStore("store", dir.toString(), "MatrixStore://main/media");
        int clip = copied("proj/f.mov");
        assertEquals("proj/f.mov", field(clip, "archiveKey"));
        String path = dir.resolve("proj/f.mov").toString();

        JSONObject jsonClip = runJson("run 12 admin 0 - " + path);

        assertEquals("f", jsonClip.getString("name"));
        assertEquals(path, jsonClip.getJSONObject("media").getString("filePath"));
        assertEquals(field(clip, "msxObjectID"), jsonClip.getJSONObject("media").getJSONObject("metadata").getString("telvabex.catdv.archive.MatrixStore.msxObjectID"));
        assertEquals("No media store with a 'MatrixStore' service path matches /elsewhere/f.mov", message(run("run 12 admin 0 - /elsewhere/f.mov")));
    }

    @Test
    void jobQueueListsTheServiceJobs() throws Exception {
        copied("a.mov");

        String output = run("run 2 admin 0 -");

        assertTrue(output.contains("table jobs 'MatrixStore jobs' [ID, Type, Description, Status, Progress]\n"
                + "      | 1 | Copy | Copy \"a.mov\" to MatrixStore/main/media | Copy complete | 100%"), output);
    }
}
