/*
 * Puts the application in the desktop system tray and uses that icon to pop up notifications.
 * setupSystemTray must run first: it builds the icon with show and exit menu items bound to the
 * given JavaFX stage and stores it in trayIcon, which showNotification needs. Without tray support
 * or a loadable icon image, setup only logs and returns, and later notifications just log an
 * error.
 */
package com.ixveno.autoprint.common;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.net.URL;
import java.util.Objects;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SystemTrayNotifications {
    private static final Logger log = LoggerFactory.getLogger(SystemTrayNotifications.class);
    /**
     * Stays null until setupSystemTray has loaded the image; showNotification checks it before
     * displaying anything.
     */
    private TrayIcon trayIcon;
    @Value("${app.big.logo}")
    private String logo;

    public void setupSystemTray(Stage stage) {

        if (!SystemTray.isSupported()) {
            log.info("System tray is not supported!");
            return;
        }

        final SystemTray systemTray = SystemTray.getSystemTray();

        final Image image = loadIconImage(logo);

        if(image == null) {
            log.info("Failed to load tray icon image!");
            return;
        }

        trayIcon = new TrayIcon(image, "Application Running");
        trayIcon.setImageAutoSize(true);
        trayIcon.setToolTip("Click to show the application");

        // AWT delivers tray events on its own thread, so showing the stage is handed to the JavaFX
        // thread through runLater.
        trayIcon.addActionListener(event -> Platform.runLater(() -> {
            stage.show();
            stage.toFront();
        }));

        final PopupMenu popupMenu = new PopupMenu();
        final MenuItem showItem = new MenuItem("Show Application");
        
        showItem.addActionListener(event -> Platform.runLater(() -> {
            stage.show();
            stage.toFront();
        }));

        final MenuItem exitItem = new MenuItem("Exit");

        // Removes the icon first, then stops the JavaFX runtime, and System.exit ends the JVM even
        // if other non-daemon threads are still running.
        exitItem.addActionListener(event -> {
            systemTray.remove(trayIcon);
            Platform.exit();
            System.exit(0);
        });

        popupMenu.add(showItem);
        popupMenu.add(exitItem);

        trayIcon.setPopupMenu(popupMenu);

        try {
            // add throws AWTException when the tray rejects the icon; the exception is printed,
            // while trayIcon remains set.
            systemTray.add(trayIcon);
        } catch (AWTException e) {
            e.printStackTrace();
        }
    }

    public void showNotification(String title, String message) {
        if (trayIcon != null) {
            trayIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);
        } else {
            log.error("TrayIcon is not initialized!");
        }
    }

    private Image loadIconImage(String iconPath) {
        try {
            URL resource = getClass().getResource("/images/" + iconPath);
            // A missing resource throws here and is caught below, so the caller gets null and
            // skips the tray.
            Objects.requireNonNull(resource, "Icon resource not found!");
            return Toolkit.getDefaultToolkit().createImage(resource);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
