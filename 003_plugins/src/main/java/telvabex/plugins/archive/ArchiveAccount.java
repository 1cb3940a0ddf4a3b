package telvabex.plugins.archive;

import java.util.Map;

import telvabex.plugins.shared.rest.serialization.JSONObject;

/**
 * One account of an archive service, kept in the service config under its identifier.
 */
public interface ArchiveAccount
{
    String getIdentifier();

    boolean isDefault();

    // An account referenced by archived media keeps its identifier.
    boolean isInUse();

    boolean isMissingMandatoryValue();

    void updateFromCommandParams(Map<String, String> params);

    JSONObject getAsJSONObject();
}
