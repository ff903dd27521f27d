/*
 * Controls the login screen. It fills the form from stored preferences, signs in by hand through
 * UserService or automatically through AuthRecoveryService, and publishes a StageReadyEvent for
 * the store view on success. Auto-login feedback lives on messageLabel as a style class, a text
 * and a one-second Timeline countdown; these are changed only on the JavaFX thread, because every
 * recovery callback posts its work with runLater. The screen also saves the launch-at-startup and
 * remember-me checkboxes to preferences. When CheckForUpdate reports a newer version, it offers a
 * download into a chosen directory.
 */
package com.ixveno.autoprint.controllers;

import com.ixveno.autoprint.common.CheckForUpdate;
import com.ixveno.autoprint.common.IxveNoPreference;
import com.ixveno.autoprint.common.LaunchOnStartupService;
import com.ixveno.autoprint.dtos.Credential;
import com.ixveno.autoprint.dtos.RestResponse;
import com.ixveno.autoprint.dtos.ViewParams;
import com.ixveno.autoprint.events.StageReadyEvent;
import com.ixveno.autoprint.services.AuthRecoveryService;
import com.ixveno.autoprint.services.UserService;
import com.ixveno.autoprint.services.handlers.ConnectionState;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class LoginController implements Initializable {
    /*
     * State classes on the auto-login message Label.
     */
    private static final String CSS_AUTOLOGIN_IN_FLIGHT = "autoLogin-inFlight";
    private static final String CSS_AUTOLOGIN_RETRYING = "autoLogin-retrying";
    private static final String CSS_AUTOLOGIN_FAILED = "autoLogin-failed";

    /*
     * User-facing copy for the auto-login path: the initial attempt, the retry
     * line with its countdown, and the invalid-credentials message.
     */
    static final String MSG_SIGNING_IN = "Signing in\u2026";
    /**
     * MessageFormat fills {0} with the seconds; for example, 5 gives "Signing in - network
     * unavailable, retrying in 5s".
     */
    static final String MSG_SIGNING_IN_RETRYING_FMT = "Signing in - network unavailable, retrying in {0}s";
    static final String MSG_INVALID_CREDENTIALS_AUTO = "Invalid credentials. Please try again.";

    @Autowired
    private ApplicationEventPublisher eventPublisher;
    @FXML
    private TextField userNameTextField;
    @FXML
    private TextField passwordTextField;
    @FXML
    private Button loginButton;
    @FXML
    private Label messageLabel;
    @FXML
    private Label versionNoLabel;
    @FXML
    private Label updateAvailableLabel;
    @FXML
    private Button downloadButton;
    @FXML
    private CheckBox launchAtStartup;
    @FXML
    private CheckBox rememberMe;
    @Autowired
    UserService userService;
    @Autowired
    BuildProperties buildProperties;
    @Autowired
    IxveNoPreference ixveNoPreference;
    @Autowired
    CheckForUpdate checkForUpdate;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private LaunchOnStartupService launchOnStartupService;
    @Autowired
    private AuthRecoveryService authRecoveryService;
    /*
     * Countdown that ticks once per second on the auto-login path. It is
     * stopped on success, on invalid credentials, or on any other state.
     */
    private Timeline autoLoginCountdown;
    /*
     * The last rendered state; the countdown only rewrites the label while it
     * is RECONNECTING_TRANSIENT.
     */
    private ConnectionState lastRenderedAutoLoginState;
    /**
     * Seconds left before the next retry as shown on the label. It is set from the service's
     * current backoff and counted down by the timeline, never below zero.
     */
    private int autoLoginRemainingSeconds;

    @Value("${app.title}")
    private String appTitle;
    @Value("${app.small.logo}")
    private String logo;

    @FXML
    private void onTextChange() {
        messageLabel.setText("");
    }

    @FXML
    private void onLoginButtonClicked() {
        login();
    }

    @FXML
    private void onDownloadButtonClicked() {
        Window window = downloadButton.getScene().getWindow();
        DirectoryChooser directoryChooser = new DirectoryChooser();
        File selectedDirectory = directoryChooser.showDialog(window);

        // A cancelled chooser returns null; then no window opens and nothing is downloaded.
        if(selectedDirectory == null) return;

        Stage stage = new Stage();
        FXMLLoader loader = new FXMLLoader();
        // Controllers named in the FXML are fetched from the Spring context, so the window's
        // controller comes with its injected dependencies.
        loader.setControllerFactory(applicationContext::getBean);
        loader.setLocation(getClass().getResource("/fxml/DownloadFile.fxml"));
        try {
            Scene scene = new Scene(loader.load());
            scene.getStylesheets().add(getClass().getResource("/css/download_file.css").toExternalForm());
            stage.setScene(scene);
            stage.getIcons().add(new Image(getClass().getResourceAsStream("/images/" + logo)));
            stage.setResizable(false);
            stage.setTitle(appTitle);
            stage.show();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // The download runs on its own thread so that the JavaFX thread stays free to show
        // progress. The thread ends once the download does.
        ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
        downloadExecutor.execute(() -> checkForUpdate.downloadFile(selectedDirectory));
        downloadExecutor.shutdown();
    }

    @FXML
    private void onLaunchAtStartupClicked() {
        // The preference is stored as the string true or false and then applied at once, which
        // writes or deletes the startup entry.
        ixveNoPreference.setLaunchAtStartup(Boolean.toString(launchAtStartup.isSelected()));
        launchOnStartupService.toggleLaunchOnStartup(launchAtStartup.isSelected());
    }

    public void initialize(URL location, ResourceBundle resources) {
        String os = System.getProperty("os.name");
        // These are blank when remember-me was off at the last successful login, because login
        // then stores empty strings.
        String username = ixveNoPreference.getUserName();
        String password = ixveNoPreference.getPassword();
        userNameTextField.setText(username);
        passwordTextField.setText(password);
        launchAtStartup.setSelected(Boolean.parseBoolean(ixveNoPreference.getLaunchAtStartup()));
        // Reapplied on every initialize so that the startup entry on disk matches the saved
        // preference even if the entry was changed or removed outside the app.
        launchOnStartupService.toggleLaunchOnStartup(launchAtStartup.isSelected());
        rememberMe.setSelected(ixveNoPreference.getRememberMe());
        String buildVersion = buildProperties.getVersion();
        if(buildVersion != null && !buildVersion.isEmpty()) {
            // For example, 1.2.0-SNAPSHOT is shown as "Version: 1.2.0".
            versionNoLabel.setText("Version: " + buildVersion.replace("-SNAPSHOT", ""));
        }
        // hasUpdate runs on the JavaFX thread during initialization; its result shows or hides
        // both the label and the download button together.
        final boolean hasUpdate = checkForUpdate.hasUpdate();
        updateAvailableLabel.setText("New Version Available");
        updateAvailableLabel.setVisible(hasUpdate);
        downloadButton.setVisible(hasUpdate);
    }

    /*
     * Signs in with the saved credentials when remember-me is set. On success
     * the store view is shown via a StageReadyEvent; while retrying the label
     * shows a countdown to the next attempt; on invalid credentials the
     * failure message is shown.
     */
    public void autoLoginAsync() {
        // Auto-login runs only when remember-me is set and both stored credentials are non-blank;
        // otherwise nothing on screen changes.
        if(!ixveNoPreference.getRememberMe() ||
           StringUtils.isBlank(ixveNoPreference.getUserName()) ||
           StringUtils.isBlank(ixveNoPreference.getPassword())) {
            return;
        }
        Platform.runLater(() -> {
            setMessageStyle(CSS_AUTOLOGIN_IN_FLIGHT);
            messageLabel.setText(MSG_SIGNING_IN);
            // Clearing the last state stops countdown ticks from overwriting the signing-in text
            // until a transient retry is rendered.
            lastRenderedAutoLoginState = null;
            startAutoLoginCountdown();
        });
        // Both callbacks post their UI work with runLater, so the service may invoke them from any
        // thread.
        authRecoveryService.recoverAtAppStart(this::onAutoLoginSuccess,
                this::renderAutoLoginRetry);
    }

    /**
     * Package-private entry point that only delegates to autoLoginAsync.
     */
    void autoLogin() {
        autoLoginAsync();
    }

    private void onAutoLoginSuccess() {
        Platform.runLater(() -> {
            stopAutoLoginCountdown();
            messageLabel.setText("");
            clearMessageStyles();
            // Uses the same store view parameters as a manual login in login().
            eventPublisher.publishEvent(new StageReadyEvent(ViewParams.builder()
                    .fxmlPath("/fxml/Store.fxml")
                    .cssPath("/css/store.css")
                    .backgroundImage("/images/clean-background.png")
                    .build()));
        });
    }

    private void renderAutoLoginRetry(ConnectionState state) {
        Platform.runLater(() -> {
            // Transient failures show a countdown; RECONNECTING_AUTH_REQUIRED stops it and shows
            // the failure text.
            if (state == ConnectionState.RECONNECTING_TRANSIENT) {
                setMessageStyle(CSS_AUTOLOGIN_RETRYING);
                // Example: a backoff of 4 seconds shows "retrying in 4s", then the ticks show 3,
                // 2, 1 and 0, where the count stays until the next callback.
                autoLoginRemainingSeconds = authRecoveryService.getCurrentBackoffSeconds();
                messageLabel.setText(MessageFormat.format(
                        MSG_SIGNING_IN_RETRYING_FMT, autoLoginRemainingSeconds));
                // Restarting the timeline places its first tick one second after this text was
                // set.
                startAutoLoginCountdown();
            } else if (state == ConnectionState.RECONNECTING_AUTH_REQUIRED) {
                stopAutoLoginCountdown();
                setMessageStyle(CSS_AUTOLOGIN_FAILED);
                messageLabel.setText(MSG_INVALID_CREDENTIALS_AUTO);
            } else {
                // Any other state clears the label.
                stopAutoLoginCountdown();
                clearMessageStyles();
                messageLabel.setText("");
            }
            // Recorded inside the same runLater as the text, and the timeline's ticks also run on
            // the JavaFX thread, so the first tick already sees the state just rendered.
            lastRenderedAutoLoginState = state;
        });
    }

    private void startAutoLoginCountdown() {
        // Stopping any running timeline first means at most one countdown ticks at a time.
        stopAutoLoginCountdown();
        autoLoginCountdown = new Timeline(new KeyFrame(Duration.seconds(1), e -> {
            // The decrement stops at zero, so the label never shows a negative count.
            if (autoLoginRemainingSeconds > 0) {
                autoLoginRemainingSeconds--;
            }
            if (lastRenderedAutoLoginState == ConnectionState.RECONNECTING_TRANSIENT) {
                messageLabel.setText(MessageFormat.format(
                        MSG_SIGNING_IN_RETRYING_FMT, Math.max(autoLoginRemainingSeconds, 0)));
            }
        }));
        autoLoginCountdown.setCycleCount(Timeline.INDEFINITE);
        autoLoginCountdown.play();
    }

    private void stopAutoLoginCountdown() {
        if (autoLoginCountdown != null) {
            autoLoginCountdown.stop();
            autoLoginCountdown = null;
        }
    }

    private void setMessageStyle(String styleClass) {
        // All three auto-login classes are removed first, so the label carries at most one of
        // them; passing null leaves none.
        messageLabel.getStyleClass().removeAll(
                CSS_AUTOLOGIN_IN_FLIGHT, CSS_AUTOLOGIN_RETRYING, CSS_AUTOLOGIN_FAILED);
        if (styleClass != null) {
            messageLabel.getStyleClass().add(styleClass);
        }
    }

    private void clearMessageStyles() {
        setMessageStyle(null);
    }

    private void login() {
        // The request runs synchronously on the JavaFX thread that handled the click or key press.
        RestResponse restResponse = userService.login(
                Credential.builder()
                        .username(userNameTextField.getText())
                        .password(passwordTextField.getText())
                        .build()
        );
        if(!restResponse.getIsSuccessful()) {
            // A manual attempt cancels any auto-login countdown so that its ticks cannot overwrite
            // this message.
            stopAutoLoginCountdown();
            clearMessageStyles();
            messageLabel.setText("Invalid credentials.");
        } else {
            if(rememberMe.isSelected()) {
                ixveNoPreference.setUsernamePassword(userNameTextField.getText(), passwordTextField.getText());
            } else {
                // Blank credentials make the next start skip auto-login, since autoLoginAsync
                // requires both values to be non-blank.
                ixveNoPreference.setUsernamePassword("", "");
            }
            stopAutoLoginCountdown();
            clearMessageStyles();
            messageLabel.setText("");
            eventPublisher.publishEvent(new StageReadyEvent(ViewParams.builder()
                    .fxmlPath("/fxml/Store.fxml")
                    .cssPath("/css/store.css")
                    .backgroundImage("/images/clean-background.png")
                    .build()));
        }
    }

    @FXML
    public void onRememberMeClicked(MouseEvent mouseEvent) {
        // Only the flag is saved on click; the credentials are written or blanked at the next
        // successful login.
        ixveNoPreference.setRememberMe(Boolean.toString(rememberMe.isSelected()));
    }
}
