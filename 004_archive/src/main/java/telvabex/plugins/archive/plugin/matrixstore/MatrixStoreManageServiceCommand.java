/*
 * Builds the admin form for MatrixStore accounts. It supplies the account table, the details
 * panel, the field values for a selected account, a credential check and an archiving tab.
 * createAccountsPanel and selectAccount share the matrixstore.* field names, so selectAccount can
 * refill the panel's fields. A single field holds either the username or the access key ID, and a
 * single field holds either the password or the access key secret, chosen by authIsUsername.
 */
package telvabex.plugins.archive.plugin.matrixstore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import telvabex.catdv.plugin.ArgumentForm;
import telvabex.catdv.plugin.ArgumentFormItem;
import telvabex.catdv.plugin.ArgumentFormItemUpdate;
import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveServiceConfig;
import telvabex.plugins.archive.matrixstore.MatrixStoreAccount;
import telvabex.plugins.archive.matrixstore.MatrixStoreArchiver;
import telvabex.plugins.archive.plugin.ManageServiceCommand;
import telvabex.plugins.service.ServiceException;
import telvabex.plugins.service.ServiceManager;

public class MatrixStoreManageServiceCommand extends ManageServiceCommand
{
   MatrixStoreManageServiceCommand(ServiceManager archiveServiceManager, String commandName)
   {
      super(archiveServiceManager, commandName);
   }

   @Override
   protected String[] getAccountsTableHeadings()
   {
      // Four headings, matching the four entries of each row built by generateAccountTableData.
      return new String[] { "Identifier", "Cluster Hosts", "Username / Access Key ID", "Default" };
   }

   @Override
   protected ArgumentFormItem createAccountsPanel(ArchiveServiceConfig config)
   {
      // The config's no-argument createAccount gives a fresh MatrixStoreAccount, whose default
      // values prefill every field of the panel.
      MatrixStoreAccount accountWithDefaults = (MatrixStoreAccount) config.createAccount();
      List<ArgumentFormItem> detailsTabItems = new ArrayList<>();
      String[] authTypes = { "Username / Password", "Access Key" };

      // A blank label that serves as a message slot; selectAccount resets it to "".
      detailsTabItems.add(new ArgumentFormItem("accountMessage1", "                                                                                                                                                                                                        ", ArgumentForm.TYPE_LABEL, "", ""));
      detailsTabItems.add(new ArgumentFormItem("matrixstore.account_identifier", "Account Identifier *", ArgumentForm.TYPE_TEXT, "", accountWithDefaults.identifier ));
      detailsTabItems.add(new ArgumentFormItem("matrixstore.cluster_hosts", "Cluster Hosts *", ArgumentForm.TYPE_TEXT, "", accountWithDefaults.clusterHosts ));
      detailsTabItems.add(new ArgumentFormItem("matrixstore.auth_type", "Auth Type *", ArgumentForm.TYPE_RADIO, "events", accountWithDefaults.authType, authTypes ));
      // Shows the username under username/password auth and the access key ID otherwise, so this
      // field's meaning follows the auth type radio.
      detailsTabItems.add(new ArgumentFormItem("matrixstore.username", "Username / Access Key ID *", ArgumentForm.TYPE_TEXT, "", (accountWithDefaults.authIsUsername() ? accountWithDefaults.username : accountWithDefaults.accessKeyID) ));
      // The password field follows the same rule, holding the password or the access key secret.
      detailsTabItems.add(new ArgumentFormItem("matrixstore.password", "Password / Access Key Secret *", ArgumentForm.TYPE_PASSWORD, "", (accountWithDefaults.authIsUsername() ? accountWithDefaults.pwd : accountWithDefaults.accessKeySecret) ));
      detailsTabItems.add(new ArgumentFormItem("matrixstore.vault", "Default Vault *", ArgumentForm.TYPE_TEXT, "", accountWithDefaults.defaultVault ));
      return new ArgumentFormItem("accountPanel", ArgumentForm.TYPE_PANEL, new ArgumentFormItem[]{
         new ArgumentFormItem("accountDetailsTab", "Details", ArgumentForm.TYPE_TAB, "", detailsTabItems.toArray(new ArgumentFormItem[0]))
      });
   }

   @Override
   protected String[][] generateAccountTableData(ArchiveServiceConfig config)
   {
      ArrayList<String[]> accountTableData = new ArrayList<>();
      // Each stored account is read back from the config's JSON into a MatrixStoreAccount. Its row
      // holds the identifier, the cluster hosts, the username or access key ID, and "*" when it is
      // the default account.
      for(String accountIdentifier : config.getAccounts().getMemberNames())
      {
         MatrixStoreAccount matrixStoreAccount = new MatrixStoreAccount(config.getAccount(accountIdentifier));
         accountTableData.add(new String[] { accountIdentifier,
            matrixStoreAccount.clusterHosts,
            matrixStoreAccount.authIsUsername() ? matrixStoreAccount.username : matrixStoreAccount.accessKeyID,
            matrixStoreAccount.isDefault() ?"*" :""
         });
      }
      return accountTableData.toArray(new String[accountTableData.size()][3]);
   }

   @Override
   protected List<ArgumentFormItemUpdate> selectAccount(ArchiveServiceConfig config)
   {
      List<ArgumentFormItemUpdate> updates = new ArrayList<>();
      Optional<ArchiveAccount> selectedAccount = getSelectedAccount(config);
      // With no selection, a blank new account is used, so every field goes back to its default
      // value.
      MatrixStoreAccount matrixStoreAccount = (MatrixStoreAccount) selectedAccount.orElse(new MatrixStoreAccount());
      updates.add(new ArgumentFormItemUpdate("matrixstore.account_identifier", matrixStoreAccount.identifier));
      updates.add(new ArgumentFormItemUpdate("matrixstore.cluster_hosts", matrixStoreAccount.clusterHosts));
      updates.add(new ArgumentFormItemUpdate("matrixstore.auth_type", matrixStoreAccount.authType));
      // Uses the same username-or-key rule as the panel, so the field keeps its meaning when the
      // selection changes.
      updates.add(new ArgumentFormItemUpdate("matrixstore.username", matrixStoreAccount.authIsUsername() ? matrixStoreAccount.username : matrixStoreAccount.accessKeyID ));
      updates.add(new ArgumentFormItemUpdate("matrixstore.password", matrixStoreAccount.authIsUsername() ? matrixStoreAccount.pwd : matrixStoreAccount.accessKeySecret ));
      updates.add(new ArgumentFormItemUpdate("matrixstore.vault", matrixStoreAccount.defaultVault));
      // Both message labels are cleared, so no earlier message stays on screen after a new account
      // is selected.
      updates.add(new ArgumentFormItemUpdate("accountMessage1", ""));
      updates.add(new ArgumentFormItemUpdate("accountMessage2", ""));
      return updates;
   }

   @Override
   protected String verifyAndConfigureAccount(ArchiveAccount account)
   {
      MatrixStoreAccount matrixStoreAccount = (MatrixStoreAccount)account;
      try
      {
         // A return of "" means the credentials passed; on ServiceException the exception's
         // message is returned for display instead.
         MatrixStoreArchiver.checkCredentials(matrixStoreAccount);
         return "";
      }
      catch (ServiceException ex)
      {
         return ex.getMessage();
      }
   }

   @Override
   protected boolean isMultipleAccountsEnabled()
   {
      // Multiple accounts are allowed only when this property is exactly "yes".
      return System.getProperty("catdv.matrixstore_archive.enable_multiple_accounts_qmapd") != null
         && System.getProperty("catdv.matrixstore_archive.enable_multiple_accounts_qmapd").equals("yes");
   }

   @Override
   protected ArgumentFormItem createArchivingTab(ArchiveServiceConfig config)
   {
      List<ArgumentFormItem> tabItems = new ArrayList<>();
      // Both radios take their starting value from the config and offer only "yes" or "no".
      tabItems.add(new ArgumentFormItem("excludeExistingFromRestore", "Exclude existing files from restore", ArgumentForm.TYPE_RADIO, "events", config.getExcludeExistingFromRestore(), new String[]{"yes", "no" }));
      tabItems.add(new ArgumentFormItem("purgeDirectories", "Purge directories", ArgumentForm.TYPE_RADIO, "events", config.getPurgeDirectories(), new String[]{"yes", "no" }));
      return new ArgumentFormItem("archivingTab", "Archiving", ArgumentForm.TYPE_TAB, "vfill", tabItems.toArray(new ArgumentFormItem[0]) );
   }

}
