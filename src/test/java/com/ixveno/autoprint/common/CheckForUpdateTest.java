/*
 * Unit-tests CheckForUpdate without Spring: its private fields are set by reflection to point at a
 * MockWebServer, a temporary version file and a mocked download controller. Each case queues a
 * release feed, plus an installer body if needed, then checks the update decision or the
 * downloaded file.
 */
package com.ixveno.autoprint.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ixveno.autoprint.controllers.DownloadFileController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

class CheckForUpdateTest {

    /**
     * Release 1.0.0 names 1.1.0 through updateTo. Release 1.1.0 lists one installer for each
     * platform, and all of them get the same file name in the tests.
     */
    private static final String FEED = "{\"releases\":[{\"version\":\"1.0.0\",\"updateTo\":{\"url\":\"%s\",\"version\":\"1.1.0\"}},"
            + "{\"version\":\"1.1.0\",\"installers\":{\"win\":\"%s\",\"mac\":\"%s\",\"linux_rpm\":\"%s\",\"linux_deb\":\"%s\"}}]}";

    private final MockWebServer server = new MockWebServer();
    private final CheckForUpdate checkForUpdate = new CheckForUpdate();
    private final List<Double> progress = new CopyOnWriteArrayList<>();

    @TempDir
    Path folder;

    @BeforeEach
    void setUp() throws Exception {
        // The version file goes under target, because versionFile is set as a path relative to
        // user.dir.
        Path versionFile = Files.createTempFile(Path.of(System.getProperty("user.dir"), "target"), "version", ".json");
        Files.writeString(versionFile, "{\"currentRelease\": \"1.0.0\"}");
        versionFile.toFile().deleteOnExit();
        DownloadFileController controller = mock(DownloadFileController.class);
        // Progress values passed to the callback are collected in the list for later asserts.
        when(controller.getProgressCallback()).thenReturn(progress::add);
        ReflectionTestUtils.setField(checkForUpdate, "versionHost", server.url("").toString().replaceAll("/$", ""));
        ReflectionTestUtils.setField(checkForUpdate, "versionUrl", "/versions.json");
        ReflectionTestUtils.setField(checkForUpdate, "versionFile", "target" + File.separator + versionFile.getFileName());
        ReflectionTestUtils.setField(checkForUpdate, "downloadFileController", controller);
    }

    private String feed(String installer) {
        String url = server.url("/files/").toString();
        // Fills updateTo with the server's /files/ URL and all four installer slots with the given
        // name.
        return String.format(FEED, url, installer, installer, installer, installer);
    }

    @Test
    void anUpdateIsOfferedOnlyForAReleaseWithUpdateTo() throws Exception {
        server.enqueue(new MockResponse().setBody(feed("setup.bin")));
        // The version file says 1.0.0, and that release has updateTo, so an update is found.
        assertTrue(checkForUpdate.hasUpdate());

        Path newest = Path.of(System.getProperty("user.dir"), (String) ReflectionTestUtils.getField(checkForUpdate, "versionFile"));
        // With 1.1.0 current, the matching release has no updateTo, so no update is offered.
        Files.writeString(newest, "{\"currentRelease\": \"1.1.0\"}");
        server.enqueue(new MockResponse().setBody(feed("setup.bin")));
        assertFalse(checkForUpdate.hasUpdate());
    }

    @Test
    void downloadWritesThisSystemsInstallerIntoTheChosenFolder() throws Exception {
        byte[] installer = new byte[5000];
        // Setting only the last byte makes the content check fail if the file is cut short.
        installer[4999] = 7;
        server.enqueue(new MockResponse().setBody(feed("setup.bin")));
        // Second queued reply: the installer body that follows the feed request.
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(installer)));

        checkForUpdate.downloadFile(folder.toFile());

        assertArrayEquals(installer, Files.readAllBytes(folder.resolve("setup.bin")));
        // The final progress value must be 1.0, the whole body written.
        assertEquals(1.0, progress.get(progress.size() - 1));
        server.takeRequest();
        // The first request was the feed; the second must fetch the installer under /files/.
        assertEquals("/files/setup.bin", server.takeRequest().getPath());
    }

    @Test
    void anInstallerNameLeadingOutOfTheFolderIsNotDownloaded() throws Exception {
        // The installer name climbs one folder up with "../".
        server.enqueue(new MockResponse().setBody(feed("../escaped.bin")));

        checkForUpdate.downloadFile(folder.toFile());

        // Only the feed was requested; the installer was never fetched.
        assertEquals(1, server.getRequestCount());
        assertFalse(Files.exists(folder.resolveSibling("escaped.bin")));
        // Nothing was written inside the chosen folder, or beside it.
        assertEquals(0, folder.toFile().list().length);
    }
}
