package com.ixveno.autoprint.services;

import javafx.application.Platform;
import javafx.scene.control.Alert;

/**
 * Base of the services that report failures to the user.
 */
public abstract class AbstractService {

    /**
     * Shows an error dialog; callable from any thread, the dialog opens on the JavaFX thread.
     */
    protected void showErrorMessage(String message) {
        // runLater returns immediately, and show() does not block the FX thread the way
        // showAndWait would.
        Platform.runLater(() -> new Alert(Alert.AlertType.ERROR, message).show());
    }
}
