/*
 * Tests LaunchOnStartupService for Linux, Windows and macOS by setting its os, home and app name
 * fields by reflection. Each case checks the startup entry that a toggle writes or removes under a
 * temporary home folder.
 */
package com.ixveno.autoprint.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

class LaunchOnStartupServiceTest {

    @TempDir
    Path home;

    /**
     * A fresh service for each OS string, with the temporary folder as home and "autoprint" as the
     * app name.
     */
    private LaunchOnStartupService service(String os) {
        LaunchOnStartupService service = new LaunchOnStartupService();
        ReflectionTestUtils.setField(service, "os", os);
        ReflectionTestUtils.setField(service, "homeDirectory", home.toString());
        ReflectionTestUtils.setField(service, "appName", "autoprint");
        return service;
    }

    @Test
    void linuxEntryIsWrittenAndRemoved() throws Exception {
        LaunchOnStartupService service = service("Linux");
        Path entry = home.resolve(".config/autostart/autoprint.desktop");

        service.toggleLaunchOnStartup(true);
        // The Exec line must name the working directory plus the app name and end with a newline.
        assertTrue(Files.readString(entry).contains(
                "Exec=" + System.getProperty("user.dir") + "/autoprint\n"));

        service.toggleLaunchOnStartup(false);
        assertFalse(Files.exists(entry));
        // Switching off a second time, with no entry left, must not throw.
        service.toggleLaunchOnStartup(false);
        assertFalse(Files.exists(entry));
    }

    @Test
    void windowsBatchFileQuotesAnAppFolderWithSpacesAndIsRemoved() throws Exception {
        LaunchOnStartupService service = service("Windows 11");
        // The app folder contains a space, so the command must be written in quotes.
        ReflectionTestUtils.setField(service, "appDirectory", "/Program Files/Autoprint");
        // The Startup folder is created first.
        Path startup = Files.createDirectories(home.resolve("AppData/Roaming/Microsoft/Windows/Start Menu/Programs/Startup"));

        service.toggleLaunchOnStartup(true);
        // The batch file ends with the quoted path to the executable.
        assertTrue(Files.readString(startup.resolve("autoprint.bat"))
                .endsWith("\n\"/Program Files/Autoprint/autoprint.exe\""));

        service.toggleLaunchOnStartup(false);
        assertFalse(Files.exists(startup.resolve("autoprint.bat")));
    }

    @Test
    void macLaunchAgentIsCopiedFromTheWorkingDirectory() throws Exception {
        // Only Library is made; the LaunchAgents folder under it must be created by the service.
        Files.createDirectory(home.resolve("Library"));
        service("Mac OS X").toggleLaunchOnStartup(true);

        // The copied plist must keep its label string.
        assertTrue(Files.readString(home.resolve("Library/LaunchAgents/com.ixveno.autoprint.plist"))
                .contains("<string>com.ixveno.autoprint</string>"));
    }
}
