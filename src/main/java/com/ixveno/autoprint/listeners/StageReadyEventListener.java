/*
 * Handles each StageReadyEvent by loading the FXML view named in the event's ViewParams and
 * putting it into the root BorderPane held by ParentController. The new view's stylesheet replaces
 * the scene's old ones, and its background image is set on the root pane. Failures are logged, not
 * rethrown.
 */
package com.ixveno.autoprint.listeners;

import com.ixveno.autoprint.controllers.ParentController;
import com.ixveno.autoprint.dtos.ViewParams;
import com.ixveno.autoprint.events.StageReadyEvent;

import javafx.fxml.FXMLLoader;
import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.BorderPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class StageReadyEventListener implements ApplicationListener<StageReadyEvent> {
  private static final Logger log = LoggerFactory.getLogger(StageReadyEventListener.class);
  /**
   * app.width and app.height come from application properties and give the background image size.
   */
  @Value("${app.width}")
  private Long appWidth;

  @Value("${app.height}")
  private Long appHeight;

  /**
   * Supplies the shared root pane that each loaded view is placed into.
   */
  @Autowired
  ParentController rootController;
  private ConfigurableApplicationContext applicationContext;

  StageReadyEventListener(ConfigurableApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }

  @Override
  public void onApplicationEvent(StageReadyEvent event) {
    try {
      // The source must be a ViewParams; any other type makes this cast throw, and the catch below
      // logs it.
      ViewParams viewParams = ViewParams.class.cast(event.getSource());
      FXMLLoader loader = new FXMLLoader();

      // Controllers declared in the FXML are fetched as Spring beans, so they receive injected
      // dependencies.
      loader.setControllerFactory(applicationContext::getBean);
      loader.setLocation(getClass().getResource(viewParams.getFxmlPath()));

      BorderPane rootNode = rootController.getRootPane();
      // load() runs before setAll, so a failed load leaves the old children in place; the FXML
      // root must be a BorderPane.
      rootNode.getChildren().setAll((BorderPane) loader.load());
      // Stylesheets are cleared first so the previous view's styles don't stack with the new ones.
      // The root pane must already be in a scene.
      rootNode.getScene().getStylesheets().clear();
      rootNode
          .getScene()
          .getStylesheets()
          .add(getClass().getResource(viewParams.getCssPath()).toExternalForm());
      // The image is centered and not repeated; width and height are absolute values, not
      // percentages, with contain and cover both set.
      rootNode.setBackground(
          new Background(
              new BackgroundImage(
                  new Image(
                      getClass().getResource(viewParams.getBackgroundImage()).toExternalForm()),
                  BackgroundRepeat.NO_REPEAT,
                  BackgroundRepeat.NO_REPEAT,
                  BackgroundPosition.CENTER,
                  new BackgroundSize(appWidth, appHeight, false, false, true, true))));
    } catch (Exception exception) {
      // Logs the FXML path when possible, else the raw source, so a wrong event type still shows
      // up.
      log.error(
          "Failed to render view {}",
          event.getSource() instanceof ViewParams
              ? ((ViewParams) event.getSource()).getFxmlPath()
              : event.getSource(),
          exception);
    }
  }
}
