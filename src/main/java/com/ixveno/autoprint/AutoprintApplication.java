package com.ixveno.autoprint;

import javafx.application.Application;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The program's start: launches the JavaFX application, which starts the Spring context with this
 * class as its source.
 */
@SpringBootApplication
@EnableScheduling
public class AutoprintApplication {

    /**
     * Application.launch blocks until the JavaFX application exits, so main returns only after the
     * UI has closed.
     */
    public static void main(String[] args) {
        Application.launch(FXApplication.class, args);
    }
}
