package com.ixveno.autoprint.events;

import com.ixveno.autoprint.dtos.ViewParams;

import org.springframework.context.ApplicationEvent;

/**
 * Asks for a view to be shown in the main window; the source is the view's ViewParams.
 */
public class StageReadyEvent extends ApplicationEvent {

  /**
   * getSource() hands these ViewParams back to the listener.
   */
  public StageReadyEvent(ViewParams viewParams) {
    super(viewParams);
  }
}
