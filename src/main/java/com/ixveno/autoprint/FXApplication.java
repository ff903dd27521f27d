/*
 * Joins the JavaFX lifecycle to a Spring Boot context. init() starts Spring and registers this
 * Application, its launch parameters and its host services as beans. start() then builds the
 * primary stage from Parent.fxml, with controllers taken from the context, and publishes a
 * StageReadyEvent for the login view. Finally it starts auto-login. Closing the window hides it to
 * the system tray instead of exiting. stop() closes the context and ends the FX runtime.
 */
package com.ixveno.autoprint;

import com.ixveno.autoprint.common.SystemTrayNotifications;
import com.ixveno.autoprint.controllers.LoginController;
import com.ixveno.autoprint.dtos.ViewParams;
import com.ixveno.autoprint.events.StageReadyEvent;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public class FXApplication extends Application {

    /**
     * Injected fields are only set after init() has put this instance into the Spring context, so
     * only start() and later code may read them.
     */
    @Value("${app.title}")
    private String appTitle;

    private ConfigurableApplicationContext applicationContext;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private LoginController loginController;

    @Autowired
    private SystemTrayNotifications trayNotifications;

    @Value("${app.background}")
    private String applicationBackground;

    @Value("${app.small.logo}")
    private String logo;

    /**
     * Sets the icon and tray behaviour before loading Parent.fxml, so the stage is fully
     * configured before show().
     */
    private void loadParentView(Stage primaryStage) throws Exception {
        FXMLLoader loader = new FXMLLoader();
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("/images/" + logo)));

        // Consuming the close event keeps the window from closing; the stage is only hidden and a
        // tray notice is shown.
        primaryStage.setOnCloseRequest(event -> {
            event.consume();  // Prevent default close action
            minimizeToTray(primaryStage);
        });

        // Without this, hiding the last window would shut down the FX runtime and the
        // tray-resident app would end.
        Platform.setImplicitExit(false);
        trayNotifications.setupSystemTray(primaryStage);

        // FXML controllers are fetched from Spring, so they are context beans with their
        // dependencies injected.
        loader.setControllerFactory(applicationContext::getBean);
        loader.setLocation(getClass().getResource("/fxml/Parent.fxml"));
        Parent parent = loader.load();
        Scene scene = new Scene(parent);

        primaryStage.setScene(scene);
        primaryStage.setTitle(appTitle);
        primaryStage.setResizable(false);
        primaryStage.show();
    }

    private void minimizeToTray(Stage stage) {
        // The hide is queued on the FX thread, and the notification is sent straight away, not
        // after the hide.
        Platform.runLater(stage::hide);
        trayNotifications.showNotification("Application Running",
                "The application is running in the background. Restore it from the system tray");
    }

    @Override
    public void init() throws Exception {
        // Runs inside Spring before its context refresh, so beans can ask for Application,
        // Parameters or HostServices.
        ApplicationContextInitializer<GenericApplicationContext> initializer = applicationContext -> {
            applicationContext.registerBean(Application.class, () -> FXApplication.this);
            applicationContext.registerBean(Parameters.class, this::getParameters);
            applicationContext.registerBean(HostServices.class, this::getHostServices);
        };

        // headless(false) is needed because Spring Boot otherwise sets AWT headless mode, which
        // would break the tray icon. The raw FX launch arguments become Spring's command-line
        // arguments.
        this.applicationContext = new SpringApplicationBuilder()
                .sources(AutoprintApplication.class)
                .headless(false)
                .initializers(initializer)
                .run(getParameters().getRaw().toArray(new String[0]));
    }

    @Override
    public void stop() throws Exception {
        this.applicationContext.close();
        Platform.exit();
    }

    @Override
    public void start(Stage primaryStage) throws Exception {

        loadParentView(primaryStage);
        // Published after the parent view is shown, so listeners get a visible stage to load the
        // login view into.
        eventPublisher.publishEvent(new StageReadyEvent(ViewParams.builder()
                .fxmlPath("/fxml/Login.fxml")
                .cssPath("/css/login.css")
                .backgroundImage("/images/" + applicationBackground)
                .build()));
        loginController.autoLoginAsync();
    }

}
