/*
 * Checks for a newer release and downloads its installer. A GET to versionHost + versionUrl
 * returns JSON whose "releases" array gives, for each version, an optional "updateTo" (url,
 * version) and per-platform "installers". The local version is read from the "currentRelease"
 * field of a JSON file in the working directory. The entry matching it gives the target version.
 * The installer for the current OS is then fetched into a chosen folder, and progress goes to
 * DownloadFileController.
 */
package com.ixveno.autoprint.common;

import com.ixveno.autoprint.controllers.DownloadFileController;
import com.ixveno.autoprint.dtos.RestRequest;
import com.ixveno.autoprint.dtos.RestResponse;
import com.ixveno.autoprint.services.FileDownloaderService;
import com.ixveno.autoprint.services.ProgressCallback;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CheckForUpdate {

    @Value("${version.url}")
    private String versionUrl;

    @Value("${version.host}")
    private String versionHost;

    @Value("${version.file}")
    private String versionFile;

    @Autowired
    private DownloadFileController downloadFileController;

    /**
     * Keys of the internal maps built from the release JSON, not JSON field names.
     */
    private static final String UPDATE_URL = "URL";
    private static final String UPDATE_TO_VERSION = "UPDATE_TO_VERSION";
    private static final String LINUX_RPM = "LINUX_RPM";
    private static final String LINUX_DEB = "LINUX_DEB";
    private static final String LINUX_DISTRIBUTION = "ID_LIKE";
    /**
     * Number of attempts call() makes before it gives up on I/O errors.
     */
    private static final int maxRetries = 5;

    /**
     * Does the same request and lookup as hasUpdate() and downloads only when the local release
     * names an updateTo version. Failed or empty responses do nothing.
     */
    public void downloadFile(File downloadLocation) {

        final RestResponse restResponse = this.call(RestRequest.builder()
                .action("get version updates")
                .uri(versionUrl)
                .method("GET")
                .body("{}")
                .mediaType("application/json")
                .authRequired(false)
                .sanitize(false)
                .build());

        if (restResponse.getIsSuccessful()) {
            final String localVersion = this.getVersionFromFile();
            Map<String, String> updateToMap = this.getUpdateMap(restResponse.getBody(), localVersion);
            if (updateToMap.get(UPDATE_TO_VERSION) != null) {
                this.downloadNewVersion(downloadLocation, updateToMap, restResponse.getBody());
            }
        }
    }

    /**
     * Picks the installer name for this OS from the target release, then downloads updateTo.url +
     * fileName into downloadLocation.
     */
    private void downloadNewVersion(File downloadLocation, Map<String, String> updateToMap, final String response) {
        String os = System.getProperty("os.name");
        String fileName = "";
        Map<String, String> installerMap = getInstallerMap(updateToMap.get(UPDATE_TO_VERSION), response);

        // os.name is compared upper-cased. For example, "Windows 11" matches the WIN prefix and
        // "Mac OS X" matches MAC.
        if (os.toUpperCase().startsWith(Constants.LINUX)) {
            // os-release is KEY=value lines, which Properties.load can parse; quoted values keep
            // their quotes, so a value like "debian" fails the DEB prefix test.
            ProcessBuilder processBuilder = new ProcessBuilder("cat", "/etc/os-release");
            processBuilder.redirectErrorStream(true);
            try {
                Process process = processBuilder.start();
                Properties properties = new Properties();
                properties.load(process.getInputStream());
                process.waitFor();
                process.destroy();
                // Debian itself names no ID_LIKE, only its ID.
                final String distribution = properties.getProperty(LINUX_DISTRIBUTION, properties.getProperty("ID"));
                // Debian-like systems get the .deb installer. Anything else, including a missing
                // distribution, gets the RPM.
                if (distribution != null && distribution.toUpperCase().startsWith("DEB")) {
                    fileName = installerMap.get(LINUX_DEB);
                } else {
                    fileName = installerMap.get(LINUX_RPM);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

        } else if (os.toUpperCase().startsWith(Constants.WINDOWS)) {
            fileName = installerMap.get(Constants.WINDOWS);
        } else if (os.toUpperCase().startsWith(Constants.MAC)) {
            fileName = installerMap.get(Constants.MAC);
        }

        // An OS matching none of the prefixes leaves fileName empty. The folder check then rejects
        // it, because the target equals the folder itself.
        try {
            // Refuses names such as "../x" that would leave the download folder. The exception is
            // caught below and only printed.
            if (!isInsideFolder(downloadLocation, fileName)) {
                throw new IOException("Installer file name resolves outside the download folder: " + fileName);
            }
            final FileDownloaderService downloader = new FileDownloaderService();
            this.downloadFileController.setDownloadFolder(downloadLocation);
            final ProgressCallback progressCallback = this.downloadFileController.getProgressCallback();
            // Both URL and path are plain concatenations. The url from updateTo must end with
            // whatever separator the installer name needs.
            downloader.download(progressCallback, StringUtils.join(new String[]{updateToMap.get(UPDATE_URL), fileName}), StringUtils.join(new String[]{downloadLocation.getAbsolutePath(), File.separator, fileName}));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
     * test. The folder itself does not count as inside.
     */
    private static boolean isInsideFolder(final File folder, final String fileName) throws IOException {
        final Path base = folder.getCanonicalFile().toPath();
        final Path target = new File(folder, fileName).getCanonicalFile().toPath();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * Returns the four installer names of the release whose version equals updateToVersion. The
     * map is empty if none matches or the JSON is malformed, since errors are printed, not thrown.
     */
    private Map<String, String> getInstallerMap(final String updateToVersion, final String response) {
        final Map<String, String> installerMap = new HashMap<String, String>();
        try {
            try (final StringReader reader = new StringReader(response)) {
                final JSONObject jsonObject = (JSONObject) JSONValue.parse(reader);
                final JSONArray releaseArray = (JSONArray) jsonObject.get("releases");

                for (int i = 0; i < releaseArray.size(); i++) {
                    final JSONObject release = (JSONObject) releaseArray.get(i);
                    final String releaseVersion = (String) release.get("version");
                    if (releaseVersion.equals(updateToVersion)) {
                        final JSONObject updateTo = (JSONObject) release.get("installers");
                        // Create map of update
                        installerMap.put(Constants.WINDOWS, (String) updateTo.get("win"));
                        installerMap.put(Constants.MAC, (String) updateTo.get("mac"));
                        installerMap.put(LINUX_RPM, (String) updateTo.get("linux_rpm"));
                        installerMap.put(LINUX_DEB, (String) updateTo.get("linux_deb"));
                        // Versions are unique by assumption; only the first match is used.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return installerMap;
    }

    /**
     * This method compares version, only a recent version is downloaded
     * (not the versions between)
     *
     * @return true if updates available, false otherwise
     */
    public boolean hasUpdate() {
        // Makes a fresh request on each call; results are not cached between hasUpdate() and
        // downloadFile().
        final RestResponse restResponse = this.call(RestRequest.builder()
                .action("get version updates")
                .uri(versionUrl)
                .method("GET")
                .body("{}")
                .mediaType("application/json")
                .authRequired(false)
                .sanitize(false)
                .build());

        if (restResponse.getIsSuccessful()) {
            final String localVersion = this.getVersionFromFile();
            final Map<String, String> updateMap = this.getUpdateMap(restResponse.getBody(), localVersion);
            if (updateMap.get(UPDATE_TO_VERSION) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Reads versionFile relative to user.dir, the working directory at launch, not the install
     * folder. Any failure returns "".
     */
    private String getVersionFromFile() {
        try {
            try (final FileReader reader = new FileReader(StringUtils.join(new String[]{System.getProperty("user.dir"), File.separator, versionFile}))) {
                final JSONObject jsonObject = (JSONObject) JSONValue.parse(reader);
                return (String) jsonObject.get("currentRelease");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same lookup as getVersionFromFile but over an in-memory JSON string.
     */
    private String getVersionFromString(final String jsonString) {
        try {
            try (final StringReader reader = new StringReader(jsonString)) {
                final JSONObject jsonObject = (JSONObject) JSONValue.parse(reader);
                return (String) jsonObject.get("currentRelease");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Finds the release equal to localVersion and copies its updateTo url and version. The map
     * stays empty when none matches or the release has no updateTo. An empty localVersion matches
     * only a release whose version is "".
     */
    private Map<String, String> getUpdateMap(final String jsonString, final String localVersion) {
        final Map<String, String> updateMap = new HashMap<String, String>();

        try {
            try (final StringReader reader = new StringReader(jsonString)) {
                final JSONObject jsonObject = (JSONObject) JSONValue.parse(reader);
                final JSONArray releaseArray = (JSONArray) jsonObject.get("releases");

                for (int i = 0; i < releaseArray.size(); i++) {
                    final JSONObject release = (JSONObject) releaseArray.get(i);
                    final String releaseVersion = (String) release.get("version");
                    if (releaseVersion.equals(localVersion)) {
                        if (release.get("updateTo") != null) {
                            final JSONObject updateTo = (JSONObject) release.get("updateTo");

                            // Create map of update
                            updateMap.put(UPDATE_URL, (String) updateTo.get("url"));
                            updateMap.put(UPDATE_TO_VERSION, (String) updateTo.get("version"));
                        }
                        // Stops at the first matching version even when it has no update.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return updateMap;
    }

    /**
     * Builds a new client per call. GET gets a null body because OkHttp refuses a body on GET, and
     * other methods send the request body with the given media type.
     */
    private Response callInternal(RestRequest restRequest) throws IOException {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .build();
        final Request.Builder requestBuilder = new Request.Builder().
                url(StringUtils.join(new String[]{versionHost, restRequest.getUri()}))
                .method(
                        restRequest.getMethod(),
                        StringUtils.equals(restRequest.getMethod(), "GET") ? null : RequestBody.create(MediaType.parse(restRequest.getMediaType()), restRequest.getBody())
                )
                .addHeader("Content-Type", restRequest.getMediaType())
                .addHeader("Connection", "keep-alive")
                .addHeader("Accept", "*/*");

        Request request = requestBuilder.build();
        return client.newCall(request).execute();
    }

    /**
     * Drops any prefix before the first '{', so "abc{\"a\":1}" becomes "{\"a\":1}". Blank input is
     * returned as is.
     */
    private String sanitizeResponse(final String response) {
        if (StringUtils.isBlank(response)) {
            return response;
        }
        return response.substring(response.indexOf("{"));
    }

    /**
     * Retries only on IOException, up to maxRetries times with no delay. Any HTTP reply, even an
     * error status, is returned at once with its success flag and code.
     */
    private RestResponse call(final RestRequest restRequest) {
        int attempts = 0;

        while (attempts < maxRetries) {
            try (final Response response = this.callInternal(restRequest)) {
                return RestResponse.builder()
                        .body(response.body().string())
                        .isSuccessful(response.isSuccessful())
                        .statusCode(response.code()).build();
            } catch (IOException e) {
                attempts++;
            }
        }

        // Return an unsuccessful response
        return RestResponse.builder()
                .isSuccessful(false)
                .build();
    }
}
