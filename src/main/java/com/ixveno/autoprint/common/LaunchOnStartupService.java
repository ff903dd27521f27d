/*
 * Creates or removes an entry that makes the application start at login, choosing the mechanism
 * from the os.name property read when the bean is built. toggleLaunchOnStartup picks the enable or
 * disable path. Each path then dispatches on the upper-cased OS name prefix to a Linux autostart
 * desktop file, a Windows startup-folder batch file or a macOS LaunchAgents plist. Each file
 * operation catches and prints its exception instead of passing it on, so callers never see a
 * failure.
 */
package com.ixveno.autoprint.common;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class LaunchOnStartupService {
    /**
     * Shared by linuxEnable and windowsEnable; each call replaces it with a new writer for its own
     * file and closes it after writing.
     */
    private FileWriter fw;
    /**
     * Read once when the bean is created; both dispatchers test its upper-cased prefix against the
     * Constants values.
     */
    private String os = System.getProperty("os.name");
    private String homeDirectory = System.getProperty("user.home");
    /**
     * The JVM working directory: the Linux and Windows entries start appName from it, and the
     * macOS path copies its plist from it.
     */
    private String appDirectory = System.getProperty("user.dir");

    @Value("${app.name}")
    private String appName;

    /**
     * Enabling overwrites the entry and disabling ignores an absent one, so repeating either call
     * leaves the same result.
     */
    public void toggleLaunchOnStartup(boolean isLaunchAtStartup) {
        if(isLaunchAtStartup) {
            enableLaunchOnStartup();
        } else {
            disableLaunchOnStartup();
        }
    }

    private void enableLaunchOnStartup() {
        // When no prefix matches, no branch runs and nothing is written.
        if(os.toUpperCase().startsWith(Constants.LINUX)) {
            linuxEnable();
        } else if(os.toUpperCase().startsWith(Constants.WINDOWS)) {
            windowsEnable();
        } else if(os.toUpperCase().startsWith(Constants.MAC)) {
            macEnable();
        }
    }

    private void disableLaunchOnStartup() {
        // As when enabling, an unmatched OS name deletes nothing.
        if(os.toUpperCase().startsWith(Constants.LINUX)) {
            linuxDisable();
        } else if(os.toUpperCase().startsWith(Constants.WINDOWS)) {
            windowsDisable();
        } else if(os.toUpperCase().startsWith(Constants.MAC)) {
            macDisable();
        }
    }

    /**
     * Writes an XDG autostart entry under ~/.config/autostart, creating the directory when it is
     * absent, and overwrites any previous one.
     */
    private void linuxEnable() {
        File startupFile = new File(StringUtils.join(homeDirectory, File.separator, ".config", File.separator,
                "autostart", File.separator, "autoprint.desktop"));
        try {
            // mkdirs creates both .config and autostart when they are missing, and simply returns
            // false when they already exist.
            startupFile.getParentFile().mkdirs();
            // FileWriter truncates an existing entry, so enabling twice leaves a single current
            // file.
            fw = new FileWriter(startupFile);
            String autoprintDesktop = "[Desktop Entry]\n" +
                    "Type=Application\n" +
                    "Name=Autoprint\n" +
                    "Exec=" + appDirectory + File.separator + appName + "\n" +
                    "Icon=<full path to icon>\n" +
                    "Comment=Autoprint Desktop\n" +
                    "X-GNOME-Autostart-enabled=true";
            fw.write(autoprintDesktop);
            fw.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void linuxDisable() {
        Path fileToDelete = Paths.get(StringUtils.join(homeDirectory, File.separator, ".config", File.separator,
                "autostart", File.separator, "autoprint.desktop"));
        try {
            // deleteIfExists makes disabling a no-op when no entry was ever written.
            Files.deleteIfExists(fileToDelete);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void windowsEnable() {
        File startupFile = new File(StringUtils.join(windowsStartupFolder(), File.separator, "autoprint.bat"));

        try {
            fw = new FileWriter(startupFile);
            // The batch file starts appName plus ".exe" from the working directory of this launch,
            // quoted so that a path with spaces stays one command.
            String autoprintBatch = "@echo off\n" +
                    "\"" + appDirectory + File.separator + appName + ".exe\"";
            fw.write(autoprintBatch);
            fw.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void windowsDisable() {
        Path fileToDelete = Paths.get(StringUtils.join(windowsStartupFolder(), File.separator, "autoprint.bat"));
        try {
            Files.deleteIfExists(fileToDelete);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private String windowsStartupFolder() {
        // The all-users startup folder on drive C; it is used only when it exists and this process
        // may write to it.
        String newStartupFolder = StringUtils.join("C:", File.separator,  "ProgramData" , File.separator, "Microsoft" , File.separator, "Windows",
                File.separator, "Start Menu", File.separator, "Programs", File.separator, "Startup");
        // The per-user fallback under the home directory, used when the all-users folder is absent
        // or not writable.
        String startupFolder = StringUtils.join(homeDirectory,  File.separator, "AppData" , File.separator, "Roaming" , File.separator, "Microsoft" , File.separator, "Windows",
                File.separator, "Start Menu", File.separator, "Programs", File.separator, "Startup");
        Path newStartupPath = Paths.get(newStartupFolder);
        // This is recomputed on each call, so enable and disable pick the same folder as long as
        // the all-users folder's existence and write access stay unchanged.
        if(Files.exists(newStartupPath) && Files.isWritable(newStartupPath)) {
            startupFolder = newStartupFolder;
        }
        return startupFolder;
    }

    private void macEnable() {
        Path launchAgentPath = Paths.get(StringUtils.join(homeDirectory, File.separator, "Library", File.separator, "LaunchAgents"));
        try {
            // createDirectory makes only the last level, so ~/Library must already exist; a
            // failure here is printed, and the copy below is still attempted.
            if(Files.notExists(launchAgentPath)) {
                Files.createDirectory(launchAgentPath);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        File startupFile = new File(StringUtils.join(homeDirectory, File.separator, "Library",
                File.separator, "LaunchAgents", File.separator, "com.ixveno.autoprint.plist"));
        File originalStartupFile = new File(StringUtils.join(appDirectory, File.separator,
                "com.ixveno.autoprint.plist"));
        try {
            // The agent plist is copied from a file in the working directory rather than
            // generated; copyFile replaces an existing agent file.
            FileUtils.copyFile(originalStartupFile, startupFile);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void macDisable() {
        Path fileToDelete = Paths.get(StringUtils.join(homeDirectory, File.separator, "Library",
                File.separator, "LaunchAgents", File.separator, "com.ixveno.autoprint.plist"));
        try {
            Files.deleteIfExists(fileToDelete);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
