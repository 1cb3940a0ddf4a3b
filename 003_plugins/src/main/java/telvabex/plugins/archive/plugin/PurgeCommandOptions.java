package telvabex.plugins.archive.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to hold options for a purge or delete clip command
 *
 */

class PurgeCommandOptions
{
    String mode; // command mode e.g. delete/purge
    /**
     * Zero-based position in the submitted clip array, so new options start at the first clip.
     */
    int clipIndex = 0; // index into array of clips submitted for command

    int numPurged = 0; // number of files successfully purged
    String resultMessage = "";
    String confirmMessage = "";
    boolean confirmAll = false;

    List<String> deleteWith = new ArrayList<>();

    PurgeCommandOptions(String mode)
    {
        this.mode = mode;
    }
}
