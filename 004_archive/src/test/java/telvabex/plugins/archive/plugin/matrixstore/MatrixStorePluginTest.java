/*
 * Checks what the MatrixStore plugin sets up on the host and which commands it offers each role.
 * The first test lets the host load and init the plugin itself. The second starts the host with
 * null, stores a restricting service config, and only then inits a plugin by hand through
 * startPlugin. commandNames asks a plugin for its commands as a user of one role, with role 0 as
 * administrator.
 */
package telvabex.plugins.archive.plugin.matrixstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import telvabex.catdv.host.HostServer;
import telvabex.catdv.plugin.ClientContext3;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.ServerContext4;
import telvabex.plugins.archive.matrixstore.MatrixStoreArchiveServiceConfig;
import telvabex.plugins.shared.rest.client.RestAPI;

class MatrixStorePluginTest {

    private HostServer host;
    private RestAPI restAPI;
    private MatrixStorePlugin plugin;

    @AfterEach
    void stop() {
        // Only startPlugin sets plugin, so it stays null when the host loaded the plugin.
        if (plugin != null)
            plugin.shutdown();
        host.stop();
    }

    private void startPlugin() {
        plugin = new MatrixStorePlugin();
        // ServerContext4 is given as a lambda that answers with the host's URL.
        plugin.init((ServerContext4)() -> host.getServerURL());
    }

    private static List<String> commandNames(MatrixStorePlugin plugin, int roleID) {
        ClientContext3 user = new ClientContext3() {
            // Name and ID are derived from the role so that each role gives a distinct user.
            public String getUserName() { return "user" + roleID; }
            public int getUserID() { return 10 + roleID; }
            public int getRoleID() { return roleID; }
        };
        List<String> names = new ArrayList<>();
        for (Command command : plugin.getCommands(user))
            names.add(command.getName());
        return names;
    }

    @Test
    void startStoresTheServiceRegistersItsFieldsAndListsEveryCommandForAnAdministrator() throws Exception {
        // the host stand-in loads the plugin by class name and inits it in server mode
        host = HostServer.start(HostServer.DEFAULT_PLUGIN, false);
        restAPI = new RestAPI(host.getServerURL());

        assertNotNull(restAPI.getServiceConfig(MatrixStoreArchiveServiceManager.DEFAULT_UUID));
        assertEquals("MatrixStore Archive Fields", restAPI.getFieldGroups().getJsonObject(0).getString("name"));
        // Starting the plugin registers the service config, the field group, 21 field definitions
        // and the panel checked here.
        assertEquals(21, restAPI.getFieldDefinitions().size());
        assertEquals("MatrixStore storage", restAPI.getPanels().getJsonObject(0).getString("name"));
        assertEquals(List.of(
                "Manage MatrixStore Archive Service",
                "View MatrixStore Archive Service Job Queue",
                "Schedule copy to MatrixStore",
                "Schedule move to MatrixStore",
                "Schedule restore from MatrixStore",
                "Purge local files copied to MatrixStore",
                "Worker copy to MatrixStore",
                "Worker move to MatrixStore",
                "Worker restore from MatrixStore",
                "Worker purge file copied to MatrixStore",
                "Worker get MatrixStore file as clip",
                "Worker get MatrixStore file as clip 2"), commandNames((MatrixStorePlugin)host.getPlugin(), 0));
    }

    @Test
    void restrictedUserGetsNoManageArchivingOrPurgeCommands() throws Exception {
        host = HostServer.start(null, false);
        restAPI = new RestAPI(host.getServerURL());
        // the config stored on the host restricts non-administrators
        MatrixStoreArchiveServiceConfig config = new MatrixStoreArchiveServiceConfig(MatrixStoreArchiveServiceManager.DEFAULT_UUID);
        // With "config / archive / purge", role 2 loses manage, copy, move and purge, which leaves
        // 12 - 4 = 8 commands. The job queue, restore and the worker commands stay.
        config.setRestrictCommandAccess("config / archive / purge");
        // The config is saved before startPlugin so that it is already stored when init runs.
        restAPI.saveServiceConfig(config.getUID(), config.getAsJSONObject());

        startPlugin();

        assertEquals(List.of(
                "View MatrixStore Archive Service Job Queue",
                "Schedule restore from MatrixStore",
                "Worker copy to MatrixStore",
                "Worker move to MatrixStore",
                "Worker restore from MatrixStore",
                "Worker purge file copied to MatrixStore",
                "Worker get MatrixStore file as clip",
                "Worker get MatrixStore file as clip 2"), commandNames(plugin, 2));
        // The administrator keeps all 12 commands despite the restriction.
        assertEquals(12, commandNames(plugin, 0).size());
    }
}
