/*
 * Builds the JavaFX controls for one printer of a store: a name label, a toggle switch that shows
 * whether the store already links a printer of that name, and, while it is on, a station combo box
 * and two print-mode checkboxes. The constructor reads the store's StorePrinterStation list to set
 * the starting state. It also wires handlers that send each change straight to PrinterService or
 * StoreService. Callers place the VBox from getPrinterNameStationLabel, and the switch from
 * getToggleSwitch, which is not a child of that VBox.
 */
package com.ixveno.autoprint.controllers;

import com.ixveno.autoprint.models.PrintMode;
import com.ixveno.autoprint.models.Station;
import com.ixveno.autoprint.models.Store;
import com.ixveno.autoprint.models.StorePrinterStation;
import com.ixveno.autoprint.services.PrinterService;
import com.ixveno.autoprint.services.StoreService;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.controlsfx.control.ToggleSwitch;

public class PrinterView {
    private VBox printerNameStationLabel;
    private Label printerNameLabel;
    private ToggleSwitch toggleSwitch;
    private ComboBox<String> comboBox;
    private VBox comboBoxContainer;
    private CheckBox singleOrderTicketCheckBox;
    private CheckBox multipleLabelsCheckBox;
    private VBox checkboxContainer;

    public PrinterView(String printerName, String printerStation, Store store,
                       PrinterService printerService, StoreService storeService, List<Station> stations){
        this.printerNameLabel = new Label();
        this.printerNameLabel.setText(printerName);
        this.printerNameLabel.setMouseTransparent(true);
        this.toggleSwitch = new ToggleSwitch();
        // The switch starts on when any entry's printer name equals printerName exactly; an empty
        // list leaves it off.
        this.toggleSwitch.setSelected(store.getStorePrinterStationList().stream()
                .anyMatch(storePrinterStation -> storePrinterStation.getStorePrinterStationKey()
                        .getPrinter().getName().equals(printerName)));
        this.comboBox = new ComboBox<>();
        // The blank entry means "no station": the handlers turn it into null. It also lets
        // addComboBoxToVbox treat a size above one as "at least one station exists".
        this.comboBox.getItems().add(""); // Add empty string as the first item
        this.comboBox.getItems().addAll(stations.stream().map(station -> station.getName()).collect(Collectors.toList()));
        // A null station shows as the blank entry, so getValue() is never null in the handlers
        // below.
        this.comboBox.setValue(printerStation != null ? printerStation : "");

        this.comboBoxContainer = new VBox();
        this.comboBoxContainer.setPadding(new Insets(0, 0, 0, 20));
        this.comboBoxContainer.getChildren().add(this.comboBox);

        // Every selection is sent at once; choosing the blank entry sends null and so clears the
        // printer's station.
        this.comboBox.setOnAction(event -> printerService.updateStation(store.getId(), printerName, this.comboBox.getValue().isEmpty() ? null : this.comboBox.getValue()));

        singleOrderTicketCheckBox = new CheckBox("Single Order Ticket");
        multipleLabelsCheckBox = new CheckBox("Multiple Labels Per-Item");

        // Finds this printer's StorePrinterStation in the Store to read its PrintModes.
        Optional<StorePrinterStation> currentStation = store.getStorePrinterStationList().stream()
                .filter(sps -> sps.getStorePrinterStationKey().getPrinter().getName().equals(printerName))
                .findFirst();

        // Sets the checkboxes' selected state from the current modes
        Set<PrintMode> currentPrintModes = new HashSet<>();
        if (currentStation.isPresent()) {
            currentPrintModes = currentStation.get().getPrintModes();
            // Set SINGLE_ORDER_TICKET if no print mode is configured
            if (currentPrintModes.isEmpty()) {
                currentPrintModes.add(PrintMode.SINGLE_ORDER_TICKET);
            }
        } else {
            // In case no StorePrinterStation is present, set SINGLE_ORDER_TICKET as default
            currentPrintModes.add(PrintMode.SINGLE_ORDER_TICKET);
        }

        // The SINGLE_ORDER_TICKET default only sets the starting check marks; no service call is
        // made here, so stored modes change only when a checkbox handler runs.
        singleOrderTicketCheckBox.setSelected(currentPrintModes.contains(PrintMode.SINGLE_ORDER_TICKET));
        multipleLabelsCheckBox.setSelected(currentPrintModes.contains(PrintMode.MULTIPLE_LABELS_PER_ITEM));

        singleOrderTicketCheckBox.setOnAction(event -> {
            // Unchecking the last checked box checks it again and skips the update. For example,
            // with only Single checked, unchecking it leaves both false, so Single is restored and
            // nothing is sent. The service is therefore never sent an empty set from here.
            if(!singleOrderTicketCheckBox.isSelected() && !multipleLabelsCheckBox.isSelected()) {
                // Ensure at least one option is selected
                singleOrderTicketCheckBox.setSelected(true);
            } else {
                // Update the PrintModes based on checkbox states
                updatePrintModes(store.getId(), printerName, printerService);
            }
        });

        // Same guard as the other box; the box just cleared is the one restored.
        multipleLabelsCheckBox.setOnAction(event -> {
            if(!multipleLabelsCheckBox.isSelected() && !singleOrderTicketCheckBox.isSelected()) {
                // Ensure at least one option is selected
                multipleLabelsCheckBox.setSelected(true);
            } else {
                // Update the PrintModes based on checkbox states
                updatePrintModes(store.getId(), printerName, printerService);
            }
        });

        checkboxContainer = new VBox(8);
        checkboxContainer.setPadding(new Insets(8, 0, 5, 20));
        checkboxContainer.getChildren().addAll(singleOrderTicketCheckBox, multipleLabelsCheckBox);

        // The outer VBox starts with the label only; the combo box and checkboxes are attached
        // only while the printer is enabled.
        printerNameStationLabel = new VBox(10, printerNameLabel);
        if (toggleSwitch.isSelected()) {
            addComboBoxToVbox(printerNameStationLabel, comboBox);
            addCheckboxesToVbox(printerNameStationLabel);
        }
        // The handler reads the switch's selected state to choose between adding and removing.
        // Adding passes the current combo value (blank as null) but not the print modes.
        toggleSwitch.setOnMouseClicked(event -> {
            if (toggleSwitch.isSelected()) {
                // Add the printer
                storeService.addPrinter(store.getId(), printerName, this.comboBox.getValue().isEmpty() ? null : this.comboBox.getValue());
                addComboBoxToVbox(printerNameStationLabel, comboBox);
                addCheckboxesToVbox(printerNameStationLabel);
            } else {
                // Remove the printer
                storeService.removePrinter(store.getId(), printerName);
                removeComboBoxFromVbox(printerNameStationLabel, comboBox);
                removeCheckboxesFromVbox(printerNameStationLabel);
            }
        });
    }

    /**
     * Rebuilds the mode set from both checkbox states and sends the whole set, not just the box
     * that changed.
     */
    private void updatePrintModes(Long storeId, String printerName, PrinterService printerService) {
        Set<PrintMode> printModes = new HashSet<>();
        if (singleOrderTicketCheckBox.isSelected()) {
            printModes.add(PrintMode.SINGLE_ORDER_TICKET);
        }
        if (multipleLabelsCheckBox.isSelected()) {
            printModes.add(PrintMode.MULTIPLE_LABELS_PER_ITEM);
        }
        printerService.updatePrintModes(storeId, printerName, printModes);
    }

    /**
     * The combo container is added only when there is at least one real station; with none, an
     * enabled printer shows just the checkboxes.
     */
    private void addComboBoxToVbox(VBox vbox, ComboBox<String> comboBox) {
        if (comboBox.getItems().size() > 1) {
            vbox.getChildren().add(this.comboBoxContainer);
        }
    }

    // Method to remove ComboBox from a provided VBox
    private void removeComboBoxFromVbox(VBox vbox, ComboBox<String> comboBox) {
        // The same size test as when adding keeps removal matched to what was added.
        if (comboBox.getItems().size() > 1) {
            vbox.getChildren().remove(this.comboBoxContainer);
        }
    }
    private void addCheckboxesToVbox(VBox vbox) {
        // The contains check means a repeated enable does not attach the checkbox container twice.
        if (!vbox.getChildren().contains(checkboxContainer)) { // Check whether it is already added
            vbox.getChildren().add(checkboxContainer);
        }
    }

    private void removeCheckboxesFromVbox(VBox vbox) {
        // Removing a node that is not a child does nothing, so no guard is needed.
        vbox.getChildren().remove(checkboxContainer);
    }

    public Label getPrinterNameLabel() {
        return printerNameLabel;
    }

    /**
     * Swaps only the field; the label already inside the outer VBox stays there.
     */
    public void setPrinterNameLabel(Label printerNameLabel) {
        this.printerNameLabel = printerNameLabel;
    }

    public ToggleSwitch getToggleSwitch() {
        return toggleSwitch;
    }

    /**
     * The handler set in the constructor stays on the old switch; a new switch has no add or
     * remove behaviour.
     */
    public void setToggleSwitch(ToggleSwitch toggleSwitch) {
        this.toggleSwitch = toggleSwitch;
    }

    public VBox getPrinterNameStationLabel() {
        return printerNameStationLabel;
    }

    /**
     * The handlers keep adding to and removing from the VBox built in the constructor, not this
     * one.
     */
    public void setPrinterNameStationLabel(VBox printerNameStationLabel) {
        this.printerNameStationLabel = printerNameStationLabel;
    }

}
