/*
 * Answers lookups over a JSON media store whose "paths" array holds entries with a "path" string
 * and an optional "pathType" object carrying "mediaType" and "target". The constructor rewrites
 * every entry's path in place once, without surrounding whitespace or trailing separators, and
 * each later query reads that cleaned form. Each query scans the array in order and filters
 * entries with a hires test, a target test, a regex or a service-scheme prefix. List queries keep
 * every match in array order, while single-result queries return the first match, or "" when none
 * matches or the "paths" array is absent.
 */
package telvabex.plugins.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telvabex.plugins.shared.rest.serialization.JSONArray;
import telvabex.plugins.shared.rest.serialization.JSONObject;
import telvabex.plugins.shared.util.Util;

public class MediaStore {
    private JSONObject jsonMediaStore;
    private ServiceLog serviceLog;

    public MediaStore(JSONObject jsonMediaStore, ServiceLog serviceLog) {
        this.jsonMediaStore = jsonMediaStore;
        this.serviceLog = serviceLog;
        // Runs before any query so that returned and compared paths never end in a separator;
        // "/mnt/media/ " is stored back as "/mnt/media".
        trimTrailingSlashesFromPaths();
    }

    public String getName() {
        return this.jsonMediaStore.getString("name");
    }

    public boolean hasHiresPathMatchingMediaPath(String mediaPath) {
        return !getHiresPathMatchingMediaPath(mediaPath).isEmpty();
    }

    /**
     * Returns the first hires entry whose path is a prefix of mediaPath on a folder boundary,
     * ignoring case, so a store of "/mnt/media" answers for "/MNT/Media/a.mov".
     */
    public String getHiresPathMatchingMediaPath(String mediaPath) {
        JSONObject jsonMediaStorePath;
        JSONArray jsonMediaStorePaths = this.jsonMediaStore.getJSONArray("paths");
        if (jsonMediaStorePaths != null) {
            for (int i = 0; i < jsonMediaStorePaths.size(); i++) {
                jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(i);
                if (pathIsHires(jsonMediaStorePath) && matchesPath(mediaPath, jsonMediaStorePath.getString("path"))) {
                    return jsonMediaStorePath.getString("path");
                }
            }
        }
        return "";
    }

    public List<String> getHiresPaths() {
        return getPathsMatchingPredicate((jsonMediaStorePath) -> pathIsHires(jsonMediaStorePath));
    }

    public List<String> getPathsWithTarget(String target) {
        return getPathsMatchingPredicate((jsonMediaStorePath) -> pathHasTarget(jsonMediaStorePath, target));
    }

    public List<String> getHiresPathsMatchingRegex(String regex) {
        return getPathsMatchingRegexAndPredicate(regex, (jsonMediaStorePath) -> pathIsHires(jsonMediaStorePath));
    }

    public List<String> getPathsWithTargetMatchingRegex(String regex, String target) {
        return getPathsMatchingRegexAndPredicate(regex, (jsonMediaStorePath) -> pathHasTarget(jsonMediaStorePath, target));
    }

    /**
     * The predicate sees the whole entry, including pathType, but only the "path" strings are
     * collected, with duplicates kept.
     */
    public List<String> getPathsMatchingPredicate(Predicate<JSONObject> predicate) {
        List<String> matchingPaths = new ArrayList<>();
        JSONArray jsonMediaStorePaths = this.jsonMediaStore.getJSONArray("paths");
        if (jsonMediaStorePaths != null) {
            for (int i = 0; i < jsonMediaStorePaths.size(); i++) {
                JSONObject jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(i);
                if (predicate.test(jsonMediaStorePath)) {
                    matchingPaths.add(jsonMediaStorePath.getString("path"));
                }
            }
        }
        return matchingPaths;
    }

    public List<String> getPathsMatchingRegexAndPredicate(String regex, Predicate<JSONObject> predicate) {
        List<String> matchingPaths = new ArrayList<>();
        JSONArray jsonMediaStorePaths = this.jsonMediaStore.getJSONArray("paths");
        // The pattern is compiled before the array is checked, so an invalid regex throws even
        // when the store has no paths.
        Pattern pattern = Pattern.compile(regex);
        if (jsonMediaStorePaths != null) {
            for (int i = 0; i < jsonMediaStorePaths.size(); i++) {
                JSONObject jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(i);
                Matcher matcher = pattern.matcher(jsonMediaStorePath.getString("path"));
                // find() matches anywhere in the path unless the regex is anchored, so "archive"
                // matches "/mnt/archive01"; the predicate then runs only on paths that matched.
                if (matcher.find() && predicate.test(jsonMediaStorePath)) {
                    matchingPaths.add(jsonMediaStorePath.getString("path"));
                }
            }
        }
        return matchingPaths;
    }

    public String getWritableHiresPathExcluding(String[] paths) {
        JSONArray jsonMediaStorePaths = this.jsonMediaStore.getJSONArray("paths");
        // Exclusion uses exact string equality against the trimmed paths, so "/mnt/a/" in the list
        // does not exclude a stored "/mnt/a".
        List excludedPaths = Arrays.asList(paths);
        if (jsonMediaStorePaths != null) {
            for (int i = 0; i < jsonMediaStorePaths.size(); i++) {
                JSONObject jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(i);
                String path = jsonMediaStorePath.getString("path");
                if (pathIsHires(jsonMediaStorePath) && !excludedPaths.contains(path) && Util.pathIsWritable(path)) {
                    return path;
                }
                // Logged for each entry passed over by the test above.
                debug("getWritableHiresPathExcluding", path + " is NOT writable");
            }
        }
        return "";
    }

    public boolean hasServicePath(String serviceType) {
        return getServicePath(serviceType).serviceType != null;
    }

    public ServicePath getServicePath(String serviceType) {
        ServicePath servicePath = new ServicePath();
        if (serviceType != null) {
            JSONArray jsonMediaStorePaths = this.jsonMediaStore.getJSONArray("paths");
            if (jsonMediaStorePaths != null) {
                for (int i = 0; i < jsonMediaStorePaths.size(); i++) {
                    JSONObject jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(i);
                    if (jsonMediaStorePath.getString("path").startsWith(serviceType + "://")) {
                        servicePath = new ServicePath(serviceType, jsonMediaStorePath.getString("path"));
                        break;
                    }
                }
            }
        }
        return servicePath;
    }

    /**
     * Hires means mediaType is "hires" and target is absent, null, empty or "server"; a target of
     * "client" makes the entry not hires.
     */
    private boolean pathIsHires(JSONObject jsonMediaStorePath) {
        if (!jsonMediaStorePath.containsKey("pathType")) {
            return false;
        }
        JSONObject jsonPathType = jsonMediaStorePath.getJSONObject("pathType");
        return jsonPathType.containsKey("mediaType") && jsonPathType.getString("mediaType").equals("hires") && (!jsonPathType.containsKey("target") || jsonPathType.getString("target") == null || jsonPathType.getString("target").isEmpty() || jsonPathType.getString("target").equals("server"));
    }

    private boolean pathHasTarget(JSONObject jsonMediaStorePath, String requiredTarget) {
        if (!jsonMediaStorePath.containsKey("pathType")) {
            return false;
        }
        JSONObject jsonPathType = jsonMediaStorePath.getJSONObject("pathType");
        // Exact, case-sensitive equality; entries with no pathType or no target never match.
        return jsonPathType.containsKey("target") && jsonPathType.getString("target") != null && jsonPathType.getString("target").equals(requiredTarget);
    }

    private static boolean matchesPath(String mediaPath, String mediaStorePath) {
        // charAt(mediaStorePath.length()) stays in range because startsWith guarantees mediaPath
        // is at least as long, and the equal-length case is tested first. "/mnt/media" matches
        // "/mnt/media/x" but not "/mnt/media2/x"; an empty store path matches anything.
        return mediaPath.toLowerCase().startsWith(mediaStorePath.toLowerCase()) && (mediaPath.length() == mediaStorePath.length() || mediaStorePath.length() == 0 || Util.isPathSeparator(mediaStorePath.charAt(mediaStorePath.length() - 1)) || Util.isPathSeparator(mediaPath.charAt(mediaStorePath.length())));
    }

    private void trimTrailingSlashesFromPaths() {
        JSONArray jsonMediaStorePaths = this.jsonMediaStore.getJSONArray("paths");
        if (jsonMediaStorePaths != null) {
            for (int i = 0; i < jsonMediaStorePaths.size(); i++) {
                JSONObject jsonMediaStorePath = jsonMediaStorePaths.getJsonObject(i);
                String path = jsonMediaStorePath.getString("path").trim();
                // Strips repeated separators of both kinds, so "C:\clips\//" becomes "C:\clips"
                // and a path of only slashes becomes empty.
                while (!path.isEmpty() && (path.charAt(path.length() - 1) == '/' || path.charAt(path.length() - 1) == '\\')) {
                    path = path.substring(0, path.length() - 1);
                }
                jsonMediaStorePath.put("path", path);
            }
        }
    }

    /**
     * Tags every message with this class name and the calling method.
     */
    private void debug(String methodName, String message) {
        this.serviceLog.debug("MediaStore", methodName, message);
    }
}
