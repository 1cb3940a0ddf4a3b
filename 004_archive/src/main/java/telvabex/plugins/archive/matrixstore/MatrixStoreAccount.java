/*
 * Holds one MatrixStore archive account: cluster hosts, default vault, and either a username /
 * password pair or an access key pair, chosen by authType. An account is loaded from a stored
 * JSONObject, from command parameters or from system properties suffixed with its identifier.
 * getAsJSONObject writes back the same keys that the JSON constructor reads.
 * updateArchiveParameters copies the identifier and vault onto a MatrixStoreParameters, and
 * isMissingMandatoryValue checks only the credential pair that authType selects.
 */
package telvabex.plugins.archive.matrixstore;

import java.util.Map;

import telvabex.plugins.archive.ArchiveAccount;
import telvabex.plugins.archive.ArchiveParameters;
import telvabex.plugins.shared.rest.serialization.JSONObject;

public class MatrixStoreAccount implements ArchiveAccount {

    /**
     * Used as the key for the identifier both in stored JSON and in command parameters.
     */
    public final static String PARAM_ACCOUNT_IDENTIFIER = "matrixstore.account_identifier";

    // configuration params
    public final static String PARAM_CLUSTER_HOSTS = "matrixstore.cluster_hosts";
    public final static String PARAM_VAULT = "matrixstore.vault";

    public final static String PARAM_AUTH_TYPE = "matrixstore.auth_type";

    public final static String PARAM_USERNAME = "matrixstore.username";
    public final static String PARAM_PASSWORD = "matrixstore.password";

    public final static String PARAM_ACCESS_KEY_ID = "matrixstore.access_key_id";
    public final static String PARAM_ACCESS_KEY_SECRET = "matrixstore.access_key_secret";

    /**
     * authIsUsername compares against this exact string, so any other authType selects the access
     * key pair, not only AUTH_TYPE_ACCESS_KEY.
     */
    public final static String AUTH_TYPE_USERNAME = "Username / Password";
    public final static String AUTH_TYPE_ACCESS_KEY = "Access Key";


    // Account params
    public String identifier            = "";

    public String clusterHosts          = "";
    public String defaultVault          = "";

    /**
     * Username / password is the default here and also when stored JSON or system properties give
     * no auth type.
     */
    public String authType              = AUTH_TYPE_USERNAME;

    public String username              = "";
    public String pwd                   = "";

    public String accessKeyID           = "";
    public String accessKeySecret       = "";

    public boolean isDefault            = false; // flagged as the default account to use
    public boolean inUse                = false; // flagged when the account is referenced and so must keep its identifier


    public MatrixStoreAccount() {
    }

    /**
     * Each missing key falls back to the field default, so an empty JSONObject gives an account
     * with empty strings, username / password auth and both flags false.
     */
    public MatrixStoreAccount(JSONObject jsonAccount) {
        identifier        = jsonAccount.getString(PARAM_ACCOUNT_IDENTIFIER,  "");

        clusterHosts       = jsonAccount.getString(PARAM_CLUSTER_HOSTS, "");
        defaultVault       = jsonAccount.getString(PARAM_VAULT, "");

        authType = jsonAccount.getString(PARAM_AUTH_TYPE, AUTH_TYPE_USERNAME);

        username = jsonAccount.getString(PARAM_USERNAME, "");
        pwd      = jsonAccount.getString(PARAM_PASSWORD, "");

        accessKeyID     = jsonAccount.getString(PARAM_ACCESS_KEY_ID, "");
        accessKeySecret = jsonAccount.getString(PARAM_ACCESS_KEY_SECRET, "");

        // The flags use plain keys without the matrixstore. prefix, matching the keys
        // getAsJSONObject writes.
        isDefault         = jsonAccount.getBoolean("is_default", false);
        inUse = jsonAccount.getBoolean("in_use", false);
    }

    /**
     * Replaces every setting from a form-style parameter map. isDefault and inUse are left
     * untouched, and so is the identifier while inUse is set.
     */
    public void updateFromCommandParams(Map<String, String> params) {

        // if account is still in use then we can't change the identifier
        if (!inUse)  {
            this.identifier         = params.get(PARAM_ACCOUNT_IDENTIFIER);
        }

        clusterHosts            = params.get(PARAM_CLUSTER_HOSTS);
        defaultVault            = params.get(PARAM_VAULT);

        // authType is set before the branch because authIsUsername reads it.
        authType = params.get(PARAM_AUTH_TYPE);

        if (authIsUsername()){
            username       = params.get(PARAM_USERNAME);
            pwd     = params.get(PARAM_PASSWORD);
            // Clearing the unused pair means getAsJSONObject stores only the credentials in force.
            accessKeyID     = "";
            accessKeySecret = "";
        } else {
            // the access key pair is entered in the username / password fields
            username = "";
            pwd      = "";
            // Example: authType "Access Key" with a username field of "AK1" gives accessKeyID
            // "AK1" and an empty username and pwd.
            accessKeyID     = params.get(PARAM_USERNAME);
            accessKeySecret = params.get(PARAM_PASSWORD);
        }

    }

    public String getIdentifier() {
        return this.identifier;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isInUse() {
        return inUse;
    }

    /**
     * An identifier, cluster hosts and a vault are always needed, plus both halves of the pair
     * that authType selects. With access key auth, an empty username and pwd do not count as
     * missing.
     */
    public boolean isMissingMandatoryValue() {
        return (identifier.isEmpty()
                || clusterHosts.isEmpty()
                || defaultVault.isEmpty() ||

                (authIsUsername() && (username.isEmpty()
                || pwd.isEmpty())) ||

                (!authIsUsername() && (accessKeyID.isEmpty()
                || accessKeySecret.isEmpty())) );
    }

    public boolean authIsUsername() {
        return authType.equals(AUTH_TYPE_USERNAME);
    }


    /**
     * Writes both credential pairs, so the JSON constructor reads every field back unchanged.
     */
    public JSONObject getAsJSONObject() {
        JSONObject jsonAccount = new JSONObject();

        jsonAccount.put(MatrixStoreAccount.PARAM_ACCOUNT_IDENTIFIER,   identifier);

        jsonAccount.put(MatrixStoreAccount.PARAM_CLUSTER_HOSTS,   clusterHosts);
        jsonAccount.put(MatrixStoreAccount.PARAM_VAULT,           defaultVault);

        jsonAccount.put(MatrixStoreAccount.PARAM_AUTH_TYPE,       authType);

        jsonAccount.put(MatrixStoreAccount.PARAM_USERNAME,      username);
        jsonAccount.put(MatrixStoreAccount.PARAM_PASSWORD,      pwd);

        jsonAccount.put(MatrixStoreAccount.PARAM_ACCESS_KEY_ID,     accessKeyID);
        jsonAccount.put(MatrixStoreAccount.PARAM_ACCESS_KEY_SECRET, accessKeySecret);

        jsonAccount.put("is_default", isDefault);
        jsonAccount.put("in_use", inUse);
        
        return jsonAccount;
    }

    /**
     * Only the identifier and vault are rendered, so no credentials reach the HTML rows.
     */
    public String getHTML() {
        StringBuilder html = new StringBuilder();
        html.append("<tr><td>Account Details: </td></tr>");
        html.append("<tr>").append("<td>Account Identifier: </td><td>").append(identifier).append("</td></tr>");
        html.append("<tr>").append("<td>Default Vault: </td><td>").append(defaultVault).append("</td></tr>");

        return html.toString();
    }

    /**
     * The cast requires params to be a MatrixStoreParameters. An empty default vault leaves any
     * vault already on params in place, while the identifier is always overwritten.
     */
    public void updateArchiveParameters(ArchiveParameters params) {
        MatrixStoreParameters parameters = (MatrixStoreParameters) params;

        parameters.setAccountIdentifier(identifier);
        if (!defaultVault.isEmpty()) {
            parameters.setVault(defaultVault);
        }
    }


    /**
     * Each property is the parameter name plus "." plus the identifier. For identifier "main", the
     * vault is read from "matrixstore.vault.main". Unset properties give null, except the auth
     * type, which defaults to username / password. The pair not selected by authType keeps its ""
     * initial value.
     */
    public static MatrixStoreAccount createFromSystemProperties(String accountIdentifier) {
        MatrixStoreAccount account = new MatrixStoreAccount();

        // The identifier comes from the argument and is not itself looked up as a property.
        account.identifier = accountIdentifier;
        account.clusterHosts       = System.getProperty(MatrixStoreAccount.PARAM_CLUSTER_HOSTS + "." + accountIdentifier);
        account.defaultVault       = System.getProperty(MatrixStoreAccount.PARAM_VAULT + "." + accountIdentifier);

        account.authType       = System.getProperty(MatrixStoreAccount.PARAM_AUTH_TYPE + "." + accountIdentifier, AUTH_TYPE_USERNAME);


        if (account.authIsUsername()) {
            account.username = System.getProperty(MatrixStoreAccount.PARAM_USERNAME + "." + accountIdentifier);
            account.pwd      = System.getProperty(MatrixStoreAccount.PARAM_PASSWORD  + "." + accountIdentifier);
        } else {
            account.accessKeyID     = System.getProperty(MatrixStoreAccount.PARAM_ACCESS_KEY_ID + "." + accountIdentifier);
            account.accessKeySecret = System.getProperty(MatrixStoreAccount.PARAM_ACCESS_KEY_SECRET + "." + accountIdentifier);
        }

        return account;
    }

}
