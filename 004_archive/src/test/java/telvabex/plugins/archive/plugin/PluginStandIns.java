package telvabex.plugins.archive.plugin;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import telvabex.catdv.host.HostServer;
import telvabex.plugins.archive.matrixstore.MatrixStoreParameters;
import telvabex.stubs.vault.VaultServer;

/**
 * Base of the command tests. Before each test it starts the host stand-in with the plugin loaded
 * and the vault stand-in (vault "media", user alice), both in-process on ephemeral ports, driven
 * through the host's console lines, and writes keep.txt in the temp dir so that a purge of empty
 * folders stops there. Commands are numbered as the host lists them for an administrator: 1
 * manage, 2 job queue, 3 copy, 4 move, 5 restore, 6 purge, 7 worker copy, 8 worker move, 9 worker
 * restore, 10 worker purge, 11 and 12 worker file as clip.
 */
abstract class PluginStandIns {

    private static final MatrixStoreParameters PARAMS = new MatrixStoreParameters("MatrixStore");

    @TempDir
    Path dir;
    final VaultServer vault = new VaultServer();
    int vaultPort;
    HostServer host;

    @BeforeEach
    void startStandIns() throws Exception {
        vault.addVault("v1", "media");
        vault.addUser("alice", "secret");
        vaultPort = vault.start(0);
        host = HostServer.start(HostServer.DEFAULT_PLUGIN, false);
        file("keep.txt");
    }

    @AfterEach
    void stopStandIns() {
        host.stop();
        vault.stop();
    }

    String run(String line) {
        return host.run(line);
    }

    /** Runs the manage command's "Add" with these account values, the vault stand-in's hosts and user. */
    String addAccount(String identifier, String password, String vaultName) {
        return run("run 1 admin 0 - event=addAccount matrixstore.account_identifier=" + identifier
                + " matrixstore.cluster_hosts=127.0.0.1:" + vaultPort + " matrixstore.username=alice"
                + " matrixstore.password=" + password + " matrixstore.vault=" + vaultName);
    }

    Path file(String relativePath) throws Exception {
        Path file = dir.resolve(relativePath);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, "media of " + relativePath);
    }

    /** A clip of a new media file at that path under the temp dir. */
    int clip(String relativePath) throws Exception {
        Path file = file(relativePath);
        return host.addClip(file.getFileName().toString(), file.toString());
    }

    /** The clip's archive metadata field, e.g. "status". */
    Object field(int clipID, String name) {
        return host.getClipMetadata(clipID).get(PARAMS.getParamName(name));
    }

    /** Waits, up to 20 s, for every job to complete or fail, and its clip's status to say so. */
    List<Map<String, Object>> waitForJobs() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            List<Map<String, Object>> jobs = host.getJobs();
            if (jobs.stream().allMatch(job -> ((Number)job.get("statusCode")).intValue() >= 4
                    && !String.valueOf(field(((Number)job.get("clipID")).intValue(), "status")).matches(".*(queued|running)")))
                return jobs;
            Thread.sleep(100);
        }
        fail("Jobs still running: " + host.getJobs());
        return null;
    }

    /** The message of the last result the host printed for a run. */
    static String message(String output) {
        String result = output.substring(output.lastIndexOf("result mode ")).split("\n  update ")[0];
        return result.substring(result.indexOf(": ") + 2).trim();
    }
}
