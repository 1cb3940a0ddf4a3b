/*
 * Plugin entry point that does all of its setup in the constructor. It registers a "MatrixStore"
 * log whose debug flag comes from a system property, and sets the plugin directory property if it
 * is missing. It then registers the config factory under SERVICE_TYPE, builds a config for the
 * service UUID, wraps that config in the archive service and hands everything to initService.
 */
package telvabex.plugins.archive.plugin.matrixstore;

import telvabex.plugins.archive.matrixstore.MatrixStoreArchiveService;
import telvabex.plugins.archive.matrixstore.MatrixStoreArchiveServiceConfig;
import telvabex.plugins.service.ServiceConfigFactoryRegistry;
import telvabex.plugins.service.ServiceLog;
import telvabex.plugins.service.ServiceManager;

public class MatrixStoreArchiveServiceManager extends ServiceManager
{
   static final String DEFAULT_UUID = "telvabex.catdv.plugin.matrixstore_archive.1";

   private static final String PANEL_NAME = "MatrixStore storage";
   private static final String PANEL_DESCRIPTION = "MatrixStore storage state";

   @Override
   public String getPluginDefaultDir()
   {
      return "catdvmatrixstoreplugin2.2.7p2";
   }

   public String getServiceUUID()
   {
      // A system property, when set, replaces DEFAULT_UUID as the identifier of the new config.
      return System.getProperty("catdv.matrixstore_archive.service_uuid") != null ?
         System.getProperty("catdv.matrixstore_archive.service_uuid") : DEFAULT_UUID;
   }

   public String getApiClientCode()
   {
      return MatrixStoreArchiveServiceConfig.CLIENT_CODE;
   }

   public MatrixStoreArchiveServiceManager()
   {
      // Debug logging is on only when the property is exactly "true"; any other value, or none,
      // leaves it off.
      boolean matrixStoreDebug = System.getProperty("catdv.matrixstore_archive.debug") != null
         && System.getProperty("catdv.matrixstore_archive.debug").equals("true") ? true : false;
      ServiceLog matrixStoreServiceLog = new ServiceLog("MatrixStore", matrixStoreDebug );
      ServiceLog.register("MatrixStore", matrixStoreServiceLog);
      // The default path is set only when the property is unset, so a value given at startup is
      // kept.
      if (System.getProperty("catdv.matrixstore_archive.plugin_dir") == null)
      {
         System.setProperty("catdv.matrixstore_archive.plugin_dir", getDefaultPluginPath());
      }
      ServiceConfigFactoryRegistry.register(MatrixStoreArchiveServiceConfig.SERVICE_TYPE, new MatrixStoreArchiveServiceConfig.MatrixStoreArchiveServiceConfigFactory());

      MatrixStoreArchiveServiceConfig serviceConfig = new MatrixStoreArchiveServiceConfig(getServiceUUID());
      MatrixStoreArchiveService matrixStoreArchiveService = new MatrixStoreArchiveService(serviceConfig, this);
      // The same service instance fills both service arguments of initService.
      initService("2.2.7p2", "MatrixStore Storage Plugin", PANEL_NAME, PANEL_DESCRIPTION, matrixStoreArchiveService, matrixStoreArchiveService );
   }
}
