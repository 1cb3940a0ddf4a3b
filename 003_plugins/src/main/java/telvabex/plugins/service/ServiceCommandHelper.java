/*
 * Builds de-duplicated clip sets for a command: one method keyed by clip ID as ServiceClips
 * fetched from the job context, and one method as a plain list of the command's clips. Both walk
 * the clips with ClipIterator and keep the first clip seen for each file path, in iteration order.
 */
package telvabex.plugins.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import telvabex.catdv.plugin.Clip;
import telvabex.catdv.plugin.CommandParameters;
import telvabex.plugins.archive.plugin.ClipIterator;
import telvabex.plugins.job.JobContext;

public class ServiceCommandHelper {

    // Clips sharing a media file with an earlier clip are dropped from the result
    public static Map<Integer, ServiceClip> getJobClips(CommandParameters params, JobContext jobContext, boolean populateMediaFilePath) throws Exception {
        // IDs come from the top-level params.clips and are fetched in a single getClips call.
        int[] clipIDs = new int[params.clips.length];

        for(int i = 0; i < params.clips.length; ++i) {
            clipIDs[i] = params.clips[i].getClipID();
        }

        Map<Integer, ServiceClip> jobClips = jobContext.getClips(clipIDs);
        Set<String> filePaths = new HashSet<>();
        ClipIterator ci = new ClipIterator(params.clips);

        while(ci.hasNext()) {
            Clip clip = ci.next();
            ServiceClip jobClip = jobClips.get(clip.getClipID());
            if (jobClip == null) {
                // Clips the context had no ServiceClip for are only logged and never enter the
                // result.
                jobContext.debug("ServiceCommandHelper", "getJobClips", "Skipping clip " + clip.getClipID() + ", no ServiceClip found");
            } else if (clip.getMediaFile() != null) {
                String filePath = clip.getMediaFile().getPath();
                if (!filePaths.contains(filePath)) {
                    // Only the first clip for each file gets its params path set, since later ones
                    // are removed below.
                    if (populateMediaFilePath) {
                        jobClip.getParams().setMediaFilePath(filePath);
                    }

                    filePaths.add(filePath);
                } else {
                    jobClips.remove(Integer.valueOf(clip.getClipID()));
                }
            } else if (clip.getMediaPath() != null) {
                String filePath = clip.getMediaPath();
                if (!filePaths.contains(filePath)) {
                    filePaths.add(filePath);
                } else {
                    jobClips.remove(Integer.valueOf(clip.getClipID()));
                }
            }
        }

        return jobClips;
    }

    /**
     * Keeps the first clip for each getMediaPath value. Because HashSet holds one null, only the
     * first clip with a null media path survives.
     */
    public static ArrayList<Clip> getAllUniqueClips(Clip[] clips) {
        ArrayList<Clip> allClips = new ArrayList<>();
        Set<String> mediaPaths = new HashSet<>();
        ClipIterator ci = new ClipIterator(clips);

        while(ci.hasNext()) {
            Clip clip = ci.next();
            String mediaPath = clip.getMediaPath();
            if (!mediaPaths.contains(clip.getMediaPath())) {
                allClips.add(clip);
                mediaPaths.add(mediaPath);
            }
        }

        return allClips;
    }
}
