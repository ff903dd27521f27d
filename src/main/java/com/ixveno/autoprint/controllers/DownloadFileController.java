/*
 * Backs the download progress window. Its progress callback can be called from any thread, moves
 * the bar on the JavaFX thread, and reveals a button once progress reaches exactly 1.0. That
 * button opens the folder given through setDownloadFolder with the platform's file manager
 * command.
 */
package com.ixveno.autoprint.controllers;

import com.ixveno.autoprint.common.Constants;
import com.ixveno.autoprint.services.ProgressCallback;

import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;

import org.springframework.stereotype.Component;

@Component
public class DownloadFileController {

    @FXML
    private ProgressBar progressBar;
    @FXML
    private Button goToFolderButton;
    /**
     * Marked volatile so that a folder set on one thread is seen by the JavaFX thread that reads
     * it on click.
     */
    private volatile File downloadFolder;

    @FXML
    private void onGoToFolderButton() {
        // An unmatched OS name runs no command; an IOException from exec is rethrown as an
        // unchecked exception.
        String os = System.getProperty("os.name");
        if(os.toUpperCase().startsWith(Constants.LINUX)) {
            try {
                Runtime.getRuntime().exec(new String[] {"/usr/bin/xdg-open", downloadFolder.getAbsolutePath()});
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else if(os.toUpperCase().startsWith(Constants.WINDOWS)) {
            try {
                Runtime.getRuntime().exec(new String[] {"explorer", downloadFolder.getAbsolutePath()});
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else if(os.toUpperCase().startsWith(Constants.MAC)) {
            try {
                Runtime.getRuntime().exec(new String[] {"/usr/bin/open", downloadFolder.getAbsolutePath()});
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public ProgressCallback getProgressCallback() {
        // Each update is posted to the JavaFX thread, so the callback may be invoked from the
        // download thread.
        return progress -> Platform.runLater(() -> {
            progressBar.setProgress(progress);
            // This is an exact comparison: the button appears only when 1.0 itself is reported,
            // not for values merely close to it.
            if(progress == 1.0)
                goToFolderButton.setVisible(true);
        });
    }

    public File getDownloadFolder() {
        return downloadFolder;
    }

    public void setDownloadFolder(final File downloadFolder) {
        this.downloadFolder = downloadFolder;
    }
}
