/*
 * Row model for the store table: a name label that ignores clicks and a 24px forward arrow whose
 * click asks the controller to show that store's printers.
 */
package com.ixveno.autoprint.controllers;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class StoreView {
    /**
     * Loaded once for the class and shared by every row's ImageView.
     */
    private static final Image FORWARD_IMAGE = new Image(StoreView.class.getResource("/images/forward.png").toExternalForm());
    private Label nameLabel = new Label();
    private Label controlLabel;


    public StoreView(final String aliasName, final String name, StoreController storeController){
        this.nameLabel.setText(name);
        // Lets mouse clicks pass through the name text to the row.
        this.nameLabel.setMouseTransparent(true);
        this.controlLabel = new Label();
        this.controlLabel.setPrefSize(24,24);
        this.controlLabel.setMaxSize(24,24);
        this.controlLabel.setMinSize(24,24);
        this.controlLabel.setGraphic(new ImageView(FORWARD_IMAGE));
        this.controlLabel.setAlignment(Pos.CENTER);
        this.controlLabel.setOnMouseClicked(event -> {storeController.loadPrinters(aliasName);});
    }

    /**
     * PropertyValueFactory reads this getter by reflection for the "nameLabel" column.
     */
    public Label getNameLabel() {
        return nameLabel;
    }

    public void setNameLabel(Label nameLabel) {
        this.nameLabel = nameLabel;
    }

    public Label getControlLabel() {
        return controlLabel;
    }

    public void setControlLabel(Label controlLabel) {
        this.controlLabel = controlLabel;
    }
}
