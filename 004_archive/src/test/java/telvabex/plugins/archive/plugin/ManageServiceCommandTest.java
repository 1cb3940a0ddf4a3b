package telvabex.plugins.archive.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/** The manage command (MatrixStoreManageServiceCommand on ManageServiceCommand) on the stand-ins. */
class ManageServiceCommandTest {

    @TempDir
    Path dir;

    private PluginStandIns si;

    @BeforeEach
    void start() throws Exception {
        si = new PluginStandIns(dir);
    }

    @AfterEach
    void stop() {
        si.close();
    }

    private JSONObject storedData() throws Exception {
        return new RestAPI(si.host.getServerURL()).getServiceConfig("telvabex.catdv.plugin.matrixstore_archive.1").getJSONObject("data");
    }

    @Test
    void anAccountIsSavedOnlyWhenItVerifiesAgainstTheVault() throws Exception {
        assertEquals("Account 'main' not saved: Failed to connect to MatrixStore: Authentication failed (status 1)",
                PluginStandIns.message(si.addAccount("main", "wrong", "media")));
        assertEquals("Account 'main' not saved: Vault 'nosuch' not found", PluginStandIns.message(si.addAccount("main", "secret", "nosuch")));
        assertEquals("Please enter a value for each field marked *", PluginStandIns.message(si.addAccount("main", "secret", "")));
        assertEquals(0, storedData().getJSONObject("Accounts").size());

        assertEquals("Account 'main' added", PluginStandIns.message(si.addAccount("main", "secret", "media")));
        assertEquals("Only one 'MatrixStore' account can be added", PluginStandIns.message(si.addAccount("second", "secret", "media")));

        JSONObject account = storedData().getJSONObject("Accounts").getJSONObject("main");
        assertEquals("127.0.0.1:" + si.vaultPort, account.getString("matrixstore.cluster_hosts"));
        assertEquals(true, account.getBoolean("is_default", false));
        assertTrue(si.run("run 1 admin 0 -").contains("| main | 127.0.0.1:" + si.vaultPort + " | alice | *"));
    }

    @Test
    void anAccountInUseIsNotDeleted() throws Exception {
        si.addAccount("main", "secret", "media");
        si.run("run 3 admin 0 " + si.clip("a.mov") + " media");
        si.waitForJobs();

        String output = si.run("run 1 admin 0 - event=deleteAccount accountsTable=main");

        assertEquals("Account 'main' is in use and cannot be deleted", PluginStandIns.message(output));
        assertTrue(storedData().getJSONObject("Accounts").containsKey("main"));
    }

    @Test
    void archivingOptionsAreSavedOnTheHost() throws Exception {
        assertEquals("yes", storedData().getString("Purge directories"));

        String output = si.run("run 1 admin 0 - event=purgeDirectories purgeDirectories=no excludeExistingFromRestore=no");

        assertEquals("Archiving options saved", PluginStandIns.message(output));
        assertEquals("no", storedData().getString("Purge directories"));
        assertEquals("no", storedData().getString("Exclude existing files from restore"));
        assertTrue(si.run("run 1 admin 0 -").contains("radio purgeDirectories 'Purge directories' = no"));
    }
}
