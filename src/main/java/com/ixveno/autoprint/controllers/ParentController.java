/*
 * Holds the root BorderPane injected from FXML and returns it through a getter.
 */
package com.ixveno.autoprint.controllers;

import javafx.fxml.FXML;
import javafx.scene.layout.BorderPane;

import org.springframework.stereotype.Component;

@Component
public class ParentController {

    @FXML
    BorderPane rootPane;

    public BorderPane getRootPane() {
        return rootPane;
    }

}
