/*
 * Drives the main screen shown after sign-in: it lists the user's stores, lets the user open one
 * store's printers, and shows a live connection status with a sign-in banner. On initialize it
 * paints the current connection state, starts a one-second poller that repaints it, starts the
 * socket connection, and loads stores on a background thread that hands table building back to the
 * FX thread with Platform.runLater. Once stores load, a daemon thread waits for the STOMP session
 * to become active and then subscribes each store. Header controls change print sound, print count
 * and receipt type in the shared preference object, while logout and sign-in stop the poller and
 * publish an event that swaps to the login view.
 */
package com.ixveno.autoprint.controllers;

import com.ixveno.autoprint.common.IxveNoPreference;
import com.ixveno.autoprint.dtos.ViewParams;
import com.ixveno.autoprint.events.StageReadyEvent;
import com.ixveno.autoprint.models.ReceiptPrintType;
import com.ixveno.autoprint.models.Station;
import com.ixveno.autoprint.models.Store;
import com.ixveno.autoprint.models.UserTokens;
import com.ixveno.autoprint.repositories.PrinterRepository;
import com.ixveno.autoprint.repositories.StorePrinterStationRepository;
import com.ixveno.autoprint.services.AuthRecoveryService;
import com.ixveno.autoprint.services.NotificationSoundService;
import com.ixveno.autoprint.services.PrinterService;
import com.ixveno.autoprint.services.StationService;
import com.ixveno.autoprint.services.StoreService;
import com.ixveno.autoprint.services.UserRepositoryService;
import com.ixveno.autoprint.services.UserService;
import com.ixveno.autoprint.services.handlers.ConnectionState;
import com.ixveno.autoprint.services.handlers.CustomStompSessionHandler;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.ToggleSwitch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Component
public class StoreController {

    private static final Logger log = LoggerFactory.getLogger(StoreController.class);

    /**
     * Status texts written to internetLabel, one for each connection state that
     * renderConnectionState handles.
     */
    static final String MSG_CONNECTED = "Active Connection";
    static final String MSG_RECONNECTING = "Reconnecting…";
    static final String MSG_SIGN_IN_REQUIRED = "Sign-in required - orders will not print until you sign in";

    @Autowired
    private ApplicationEventPublisher eventPublisher;
    @FXML
    Label logoLabel;
    @FXML
    Label nameLabel;
    @FXML
    Label logoutLabel;
    @FXML
    VBox headingBox;
    @FXML
    AnchorPane viewHolder;
    @Autowired
    UserService userService;
    @Autowired
    StoreService storeService;
    @Autowired
    PrinterService printerService;
    @Autowired
    CustomStompSessionHandler customStompSessionHandler;
    @Autowired
    AuthRecoveryService authRecoveryService;
    @Autowired
    NotificationSoundService notificationSoundService;
    @FXML
    HBox signInRequiredBanner;
    @FXML
    Label internetLabel;
    @FXML
    Label printSoundLabel;
    @FXML
    Label noOfPrint;
    @FXML
    Label refreshLabel;
    @FXML
    Label receiptTypeLabel;
    @Autowired
    IxveNoPreference ixveNoPreference;

    @Autowired
    private UserRepositoryService userRepositoryService;

    @Autowired
    private StationService stationService;

    @Autowired
    private PrinterRepository printerRepository;

    @Autowired
    private StorePrinterStationRepository printerStationRepository;

    @Value("${app.background}")
    private String applicationBackground;

    @Value("${app.logo}")
    private String applicationLogo;

    /**
     * Allows only one subscription waiter at a time. It is set under the method's lock but cleared
     * by the waiter thread itself, which is why it is volatile.
     */
    private volatile boolean awaitingSocketSubscription = false;

    /**
     * Kept in a field so it can be stopped before leaving the screen, or replaced if the poller is
     * started again.
     */
    private Timeline connectionStatePoller;
    /**
     * Null until the first render. It is compared only to play the alert sound on the change into
     * RECONNECTING_AUTH_REQUIRED, not on every one-second repaint.
     */
    private ConnectionState lastRenderedState;

    /**
     * Builds a fixed 500x310 table whose 430px name column and 70px control column add up to its
     * width, with one StoreView row per store. It replaces whatever viewHolder held and sets a
     * plain "Stores List" heading. It changes the scene graph, so callers run it on the FX thread.
     */
    private void initializeStoresTable(List<Store> stores) {
        TableView<StoreView> storeTableView = new TableView<>();
        storeTableView.setMaxSize(500, 310);
        storeTableView.setMinSize(500, 310);
        storeTableView.setPrefSize(500, 310);

        TableColumn<StoreView, String> nameColumn = new TableColumn();
        nameColumn.setPrefWidth(430);
        nameColumn.setMaxWidth(430);
        nameColumn.setMinWidth(430);
        // PropertyValueFactory finds getNameLabel on StoreView by reflection and the cell shows
        // the returned Label. Renaming that getter leaves the column empty.
        nameColumn.setCellValueFactory(new PropertyValueFactory<StoreView,String>("nameLabel"));

        TableColumn<StoreView, Label> controlColumn = new TableColumn();
        controlColumn.setPrefWidth(70);
        controlColumn.setMaxWidth(70);
        controlColumn.setMinWidth(70);
        controlColumn.setCellValueFactory(new PropertyValueFactory<StoreView,Label>("controlLabel"));

        storeTableView.getColumns().addAll(
                Arrays.asList(nameColumn, controlColumn)
        );

        // Each row keeps the alias name for navigation and the display name for the label. Passing
        // this lets the row's arrow call loadPrinters.
        storeTableView.setItems(FXCollections.observableArrayList(stores.stream().map(store -> new StoreView(store.getAliasName(), store.getName(), this)).collect(Collectors.toList())));
        storeTableView.setEditable(false);

        // Clearing first makes the new table replace the printer table instead of stacking with
        // it.
        viewHolder.getChildren().clear();
        viewHolder.getChildren().add(storeTableView);

        //Heading Label
        Label headingLabel = new Label("Stores List");
        headingLabel.setMinHeight(40);
        headingLabel.setMaxHeight(40);
        headingLabel.setPrefHeight(40);
        headingLabel.setMinWidth(500);
        headingLabel.setMaxWidth(500);
        headingLabel.setPrefWidth(500);
        headingLabel.setStyle(
                "-fx-font-weight: normal; " +
                        "-fx-font-size: 16.0; " +
                        "-fx-padding: 0.0 0.0 0.0 5.0; " +
                        "-fx-text-fill: #273773; " +
                        "-fx-background-color: #F2F2F2;"
        );

        headingBox.getChildren().clear();
        headingBox.getChildren().addAll(headingLabel);
    }

    /**
     * Lists every printer that printerService reports, not only printers already linked to this
     * store, each with the station currently mapped for this store. The heading becomes a back
     * button plus the store name.
     */
    private void initializePrintersTable(List<String> printers, String aliasName) {
        Store store = storeService.getStoreByAliasName(aliasName);

        // Fetched once and handed to every PrinterView row.
        List<Station> stations = stationService.getStationsByStoreAliasName(aliasName);

        TableView<PrinterView> printerTableView = new TableView<>();
        printerTableView.setMaxSize(500, 310);
        printerTableView.setMinSize(500, 310);
        printerTableView.setPrefSize(500, 310);

        TableColumn<PrinterView, VBox> nameColumn = new TableColumn();
        nameColumn.setEditable(false);
        nameColumn.setPrefWidth(430);
        nameColumn.setMaxWidth(430);
        nameColumn.setMinWidth(430);
        nameColumn.setCellValueFactory(new PropertyValueFactory<PrinterView,VBox>("printerNameStationLabel"));
        TableColumn<PrinterView, ToggleSwitch> controlColumn = new TableColumn();
        controlColumn.setPrefWidth(70);
        controlColumn.setMaxWidth(70);
        controlColumn.setMinWidth(70);
        controlColumn.setCellValueFactory(new PropertyValueFactory<PrinterView,ToggleSwitch>("toggleSwitch"));

        printerTableView.getColumns().addAll(
                Arrays.asList(nameColumn, controlColumn)
        );

        printerTableView.setItems(FXCollections.observableArrayList(
                printers.stream().map(printer -> {
                    // Looks up the mapping by store id and printer name. The result is null both
                    // when no mapping exists and when the mapping has no station, so PrinterView
                    // cannot tell these cases apart.
                    String printerStation = printerStationRepository.findByStorePrinterStationKey_Store_IdAndStorePrinterStationKey_Printer_Name(store.getId(), printer)
                            .flatMap(storePrinterStation -> Optional.ofNullable(storePrinterStation.getStation())
                                    .map(Station::getName))
                            .orElse(null);
                    return new PrinterView(
                            printer,
                            printerStation,
                            store,
                            printerService,
                            storeService,
                            stations
                    );

                }).collect(Collectors.toList())));
        printerTableView.setEditable(false);

        viewHolder.getChildren().clear();
        viewHolder.getChildren().add(printerTableView);

        HBox hbox = new HBox();
        hbox.setMinHeight(40);
        hbox.setMaxHeight(40);
        hbox.setPrefHeight(40);
        hbox.setMinWidth(500);
        hbox.setMaxWidth(500);
        hbox.setPrefWidth(500);
        //Back Button
        Button backButton = new Button();
        backButton.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/back.png"))));
        backButton.setMinHeight(40);
        backButton.setMaxHeight(40);
        backButton.setPrefHeight(40);
        backButton.setMinWidth(40);
        backButton.setMaxWidth(40);
        backButton.setPrefWidth(40);
        backButton.setPadding(new Insets(12,12,12,12));
        // Going back re-fetches the store list through loadStores rather than reusing the earlier
        // list, and asks for socket subscription again.
        backButton.setOnMouseClicked(event -> loadStores());
        backButton.setStyle(
                "-fx-background-color: #F2F2F2 ;"
        );

        //Heading Label
        Label headingLabel = new Label(store.getName());

        headingLabel.setMinHeight(40);
        headingLabel.setMaxHeight(40);
        headingLabel.setPrefHeight(40);
        // 40px back button plus 460px heading matches the 500px table width.
        headingLabel.setMinWidth(460);
        headingLabel.setMaxWidth(460);
        headingLabel.setPrefWidth(460);

        headingLabel.setStyle(
                "-fx-font-weight: normal; " +
                        "-fx-font-size: 16.0; " +
                        "-fx-padding: 0.0 0.0 0.0 5.0; " +
                        "-fx-text-fill: #273773; " +
                        "-fx-background-color: #F2F2F2;"
        );

        hbox.getChildren().addAll(backButton, headingLabel);

        headingBox.getChildren().clear();
        headingBox.getChildren().addAll(hbox);
    }

    /**
     * Synchronous reload used by the back button and the refresh action. It runs on the calling FX
     * thread, so the fetch holds the UI until it returns. If the fetch is unsuccessful the current
     * view is left as it was, and unlike loadStoresInBackground no exception is caught here.
     */
    private void loadStores() {
        if(storeService.fetchStores().getIsSuccessful()) {
            List<Store> stores = storeService.getAllStores();
            initializeStoresTable(stores);
            subscribeOnceSocketActive(stores);
        }
    }

    /**
     * The first caller wins. For example, two refreshes while the socket is down start one waiter,
     * and the second call returns at once, so only the first call's list is subscribed when the
     * socket becomes active.
     */
    private synchronized void subscribeOnceSocketActive(List<Store> stores) {
        if (awaitingSocketSubscription) {
            return;
        }
        awaitingSocketSubscription = true;
        Thread waiter = new Thread(() -> {
            try {
                // Checks once a second with no timeout. Because the thread is a daemon, it does
                // not keep the JVM alive if the socket never becomes active.
                while (!customStompSessionHandler.isActive()) {
                    Thread.sleep(1000);
                }
                // subscribeStore runs on this waiter thread, not on the FX thread.
                stores.forEach(storeService::subscribeStore);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // Cleared on success, on interruption and on any exception from subscribeStore, so
                // a later load can start a new waiter.
                awaitingSocketSubscription = false;
            }
        }, "store-subscribe-wait");
        waiter.setDaemon(true);
        waiter.start();
    }

    /**
     * Called from the forward arrow in StoreView rows. It renders all printers for the given store
     * alias.
     */
    public void loadPrinters(String aliasName) {
        initializePrintersTable(printerService.getAllPrinters(), aliasName);
    }

    @FXML
    public void initialize() {
        logoLabel.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/" + applicationLogo))));
        logoutLabel.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/user-logout.png"))));
        noOfPrint.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/printer.png"))));
        refreshLabel.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/reload.png"))));
        receiptTypeLabel.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/document.png"))));
        // Both helpers read the saved preferences so the header icons reflect them from the start.
        setPrintSoundLabel();
        setReceiptTypeMenu();

        UserTokens userTokens = userRepositoryService.getUserTokens();
        nameLabel.setText(userTokens.getUsername());

        // Synchronously render the current connection state at first paint.
        renderConnectionState(authRecoveryService.getConnectionState());
        startConnectionStatePoller();

        // Connect the socket asynchronously; the poller picks up state changes.
        customStompSessionHandler.connectAsync();

        // Store list load runs in the background; a failure here must not block
        // the user from reaching the store landing page.
        loadStoresInBackground();
    }

    /**
     * Same flow as loadStores, but the network fetch runs on a daemon thread and the UI work is
     * posted back with runLater. Both stages log and swallow exceptions, so a failure leaves the
     * table empty instead of breaking initialize.
     */
    private void loadStoresInBackground() {
        Thread loader = new Thread(() -> {
            try {
                if (storeService.fetchStores().getIsSuccessful()) {
                    List<Store> stores = storeService.getAllStores();
                    Platform.runLater(() -> {
                        try {
                            initializeStoresTable(stores);
                            subscribeOnceSocketActive(stores);
                        } catch (Exception e) {
                            log.error("Failed to render stores table", e);
                        }
                    });
                }
            } catch (Exception e) {
                log.error("Initial store load failed; staying on the store screen with an empty list", e);
            }
        }, "store-initial-load");
        loader.setDaemon(true);
        loader.start();
    }

    /**
     * Stops any earlier Timeline first so two pollers never run together. KeyFrame handlers run on
     * the FX thread, so rendering can touch labels directly.
     */
    private void startConnectionStatePoller() {
        if (connectionStatePoller != null) {
            connectionStatePoller.stop();
        }
        connectionStatePoller = new Timeline(
                new KeyFrame(Duration.seconds(1), e ->
                        renderConnectionState(authRecoveryService.getConnectionState())));
        connectionStatePoller.setCycleCount(Animation.INDEFINITE);
        connectionStatePoller.play();
    }

    /**
     * Maps a state to label text, colour and banner visibility. Any other state falls to default,
     * which leaves the UI unchanged but still records lastRenderedState. Example: CONNECTED,
     * AUTH_REQUIRED, AUTH_REQUIRED plays the alert once, and a later CONNECTED followed by
     * AUTH_REQUIRED plays it again.
     */
    private void renderConnectionState(ConnectionState state) {
        if (internetLabel == null) {
            return;
        }

        switch (state) {
            case CONNECTED:
                internetLabel.setText(MSG_CONNECTED);
                internetLabel.setTextFill(Color.GREEN);
                hideSignInBanner();
                break;
            case RECONNECTING_TRANSIENT:
                internetLabel.setText(MSG_RECONNECTING);
                internetLabel.setTextFill(Color.ORANGE);
                hideSignInBanner();
                break;
            case RECONNECTING_AUTH_REQUIRED:
                internetLabel.setText(MSG_SIGN_IN_REQUIRED);
                internetLabel.setTextFill(Color.RED);
                showSignInBanner();
                if (lastRenderedState != ConnectionState.RECONNECTING_AUTH_REQUIRED) {
                    // Played on a daemon thread so the FX thread, which runs this from the
                    // Timeline, is not held while the sound plays.
                    Thread alertThread = new Thread(notificationSoundService::playAlert,
                            "auth-alert-sound");
                    alertThread.setDaemon(true);
                    alertThread.start();
                }
                break;
            default:
                break;
        }
        lastRenderedState = state;
    }

    /**
     * setManaged together with setVisible means the hidden banner also takes no layout space.
     */
    private void showSignInBanner() {
        if (signInRequiredBanner != null) {
            signInRequiredBanner.setVisible(true);
            signInRequiredBanner.setManaged(true);
        }
    }

    private void hideSignInBanner() {
        if (signInRequiredBanner != null) {
            signInRequiredBanner.setVisible(false);
            signInRequiredBanner.setManaged(false);
        }
    }

    /**
     * Requests the same login view as logout, but leaves the user session and the STOMP session
     * untouched.
     */
    @FXML
    public void onSignInClicked() {
        // Stop the poller before swapping to the login scene.
        if (connectionStatePoller != null) {
            connectionStatePoller.stop();
        }
        eventPublisher.publishEvent(new StageReadyEvent(
                ViewParams.builder()
                        .fxmlPath("/fxml/Login.fxml")
                        .cssPath("/css/login.css")
                        .backgroundImage("/images/" + applicationBackground)
                        .build()
        ));
    }

    /**
     * The poller stops first so it does not repaint during teardown. Then the user is logged out,
     * the socket is closed, and the login view is requested.
     */
    @FXML
    public void logout() {
        if (connectionStatePoller != null) {
            connectionStatePoller.stop();
        }
        userService.logout();
        // Close the STOMP session so it does not outlive the logged-out user.
        customStompSessionHandler.closeSession();
        eventPublisher.publishEvent(new StageReadyEvent(
                ViewParams.builder()
                        .fxmlPath("/fxml/Login.fxml")
                        .cssPath("/css/login.css")
                        .backgroundImage("/images/" + applicationBackground)
                        .build()
        ));
    }

    private void setPrintSoundLabel(){
        if (ixveNoPreference.isMute()){
            printSoundLabel.setTooltip(new Tooltip("Enable Print Sound"));
            printSoundLabel.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/mute.png"))));
        } else {
            printSoundLabel.setTooltip(new Tooltip("Mute Print Sound"));
            printSoundLabel.setGraphic(new ImageView(new Image(getClass().getResourceAsStream("/images/volume.png"))));
        }
    }

    /**
     * The two CheckMenuItems behave like a radio pair through changeReceiptType. The last call
     * applies the saved preference and writes it back in normalized form.
     */
    private void setReceiptTypeMenu(){
        receiptTypeLabel.setMinWidth(30);
        receiptTypeLabel.setMaxWidth(30);
        receiptTypeLabel.setPrefWidth(30);

        CheckMenuItem menuItemImage = new CheckMenuItem(ReceiptPrintType.IMAGE.toString());
        CheckMenuItem menuItemPdf = new CheckMenuItem(ReceiptPrintType.PDF.toString());
        menuItemPdf.setOnAction((ActionEvent e) -> changeReceiptType(ReceiptPrintType.PDF.toString(), menuItemPdf, menuItemImage));
        menuItemImage.setOnAction((ActionEvent e) -> changeReceiptType(ReceiptPrintType.IMAGE.toString(), menuItemPdf, menuItemImage));

        ContextMenu contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(menuItemImage, menuItemPdf);
        receiptTypeLabel.setContextMenu(contextMenu);
        changeReceiptType(ixveNoPreference.getReceiptType(), menuItemPdf, menuItemImage);
    }

    /**
     * Flips the mute preference, then redraws the icon and tooltip from the new value.
     */
    @FXML
    public void changePrintSound(){
        if (!ixveNoPreference.isMute()) {
            ixveNoPreference.setMute();
        } else {
            ixveNoPreference.setSound();
        }
        setPrintSoundLabel();
    }

    /**
     * Opens a 300x140 modal prefilled with the current count. OK hands the raw field text to
     * setNoOfPrint; closing the window any other way keeps the old value.
     */
    @FXML
    public void changeNoOfPrint() {
        Stage dialog = new Stage();
        dialog.setTitle("Set No Of Prints");
        TextField noOfPrintField = new TextField();
        noOfPrintField.setText(ixveNoPreference.getNoOfPrint() + "");
        Button okButton = new Button("Ok");
        noOfPrintField.setMaxWidth(60);
        dialog.initModality(Modality.APPLICATION_MODAL);
        VBox dialogVbox = new VBox(15);
        dialogVbox.setAlignment(Pos.CENTER);
        // An empty label used as a spacer above the field.
        dialogVbox.getChildren().add(new Label(""));
        dialogVbox.getChildren().add(noOfPrintField);
        dialogVbox.getChildren().add(okButton);
        okButton.setStyle(
                "    -fx-background-color: #273773 ;\n" +
                        "    -fx-color: #111111 ;\n" +
                        "    -fx-font-weight: bold ;\n" +
                        "    -fx-font-size: 16.0 ;"
        );
        okButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent arg0) {
                ixveNoPreference.setNoOfPrint(noOfPrintField.getText());
                dialog.close();
            }
        });
        Scene dialogScene = new Scene(dialogVbox, 300, 140);
        dialog.setScene(dialogScene);
        dialog.show();
    }

    /**
     * Opens, below the label, the menu built by setReceiptTypeMenu. It depends on initialize
     * having attached that menu.
     */
    @FXML
    public void changeReceiptType(){
        receiptTypeLabel.getContextMenu().show(receiptTypeLabel, Side.BOTTOM, 0, 0);
    }

    /**
     * Sets both items explicitly because a CheckMenuItem toggles itself on click; clicking an
     * already-checked PDF unchecks it, then this method checks it again. A blank value, or one
     * matching the IMAGE constant's text in any case, selects IMAGE; any other value selects PDF.
     */
    private void changeReceiptType(String selectedReceiptType, CheckMenuItem menuItemPdf, CheckMenuItem menuItemImage){
        if (StringUtils.isBlank(selectedReceiptType) || selectedReceiptType.equalsIgnoreCase(ReceiptPrintType.IMAGE.toString())){
            menuItemImage.setSelected(true);
            menuItemPdf.setSelected(false);
            ixveNoPreference.setReceiptType(ReceiptPrintType.IMAGE.toString());
        } else {
            menuItemPdf.setSelected(true);
            menuItemImage.setSelected(false);
            ixveNoPreference.setReceiptType(ReceiptPrintType.PDF.toString());
        }
    }

    /**
     * Takes the same synchronous path as the back button.
     */
    @FXML
    public void refreshStoresList(){
        loadStores();
    }
}
