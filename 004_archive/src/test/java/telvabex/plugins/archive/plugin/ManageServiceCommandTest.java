package telvabex.plugins.archive.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import telvabex.plugins.archive.matrixstore.MatrixStoreAccount;
import telvabex.plugins.archive.matrixstore.MatrixStoreArchiver;
import telvabex.plugins.shared.rest.client.RestAPI;
import telvabex.plugins.shared.rest.serialization.JSONObject;

/** The manage command (MatrixStoreManageServiceCommand on ManageServiceCommand) on the stand-ins. */
class ManageServiceCommandTest extends PluginStandIns {

    private JSONObject storedData() throws Exception {
        // The saved settings sit under the stored config's "data" object, with accounts under
        // "Accounts" and options under their display names.
        return new RestAPI(host.getServerURL()).getServiceConfig("telvabex.catdv.plugin.matrixstore_archive.1").getJSONObject("data");
    }

    @Test
    void anAccountIsSavedOnlyWhenItVerifiesAgainstTheVault() throws Exception {
        // A wrong password, an unknown vault and an empty required field are each refused before
        // anything is stored, as the empty Accounts check confirms.
        assertEquals("Account 'main' not saved: Failed to connect to MatrixStore: Authentication failed (status 1)",
                message(addAccount("main", "wrong", "media")));
        assertEquals("Account 'main' not saved: Vault 'nosuch' not found", message(addAccount("main", "secret", "nosuch")));
        assertEquals("Please enter a value for each field marked *", message(addAccount("main", "secret", "")));
        assertEquals(0, storedData().getJSONObject("Accounts").size());

        assertEquals("Account 'main' added", message(addAccount("main", "secret", "media")));
        // A second account is refused even when its values are valid.
        assertEquals("Only one 'MatrixStore' account can be added", message(addAccount("second", "secret", "media")));

        JSONObject account = storedData().getJSONObject("Accounts").getJSONObject("main");
        // The stored account keeps the hosts as given, and the only account is marked default.
        assertEquals("127.0.0.1:" + vaultPort, account.getString("matrixstore.cluster_hosts"));
        assertEquals(true, account.getBoolean("is_default", false));
        assertTrue(run("run 1 admin 0 -").contains("| main | 127.0.0.1:" + vaultPort + " | alice | *"));
    }

    @Test
    void anAccountFromSystemPropertiesWithNoAuthTypeLogsInWithUsernameAndPassword() throws Exception {
        // createFromSystemProperties("props") reads keys ending in ".props". No auth type key is
        // set, and checkCredentials passes by not throwing.
        System.setProperty("matrixstore.cluster_hosts.props", "127.0.0.1:" + vaultPort);
        System.setProperty("matrixstore.vault.props", "media");
        System.setProperty("matrixstore.username.props", "alice");
        System.setProperty("matrixstore.password.props", "secret");

        MatrixStoreArchiver.checkCredentials(MatrixStoreAccount.createFromSystemProperties("props"));
    }

    @Test
    void anAccountInUseIsNotDeleted() throws Exception {
        addAccount("main", "secret", "media");
        // A completed copy with the account is what makes it in use.
        run("run 3 admin 0 " + clip("a.mov") + " media");
        waitForJobs();

        String output = run("run 1 admin 0 - event=deleteAccount accountsTable=main");

        assertEquals("Account 'main' is in use and cannot be deleted", message(output));
        assertTrue(storedData().getJSONObject("Accounts").containsKey("main"));
    }

    @Test
    void archivingOptionsAreSavedOnTheHost() throws Exception {
        // Before any save, the stored config already says "yes".
        assertEquals("yes", storedData().getString("Purge directories"));

        String output = run("run 1 admin 0 - event=purgeDirectories purgeDirectories=no excludeExistingFromRestore=no");

        assertEquals("Archiving options saved", message(output));
        assertEquals("no", storedData().getString("Purge directories"));
        assertEquals("no", storedData().getString("Exclude existing files from restore"));
        assertTrue(run("run 1 admin 0 -").contains("radio purgeDirectories 'Purge directories' = no"));
    }
}
