/*
 * Once the application is ready, logs the REST and WebSocket backend addresses resolved from
 * configuration.
 */
package com.ixveno.autoprint.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class BackendConfigLogger
{

   private static final Logger log = LoggerFactory.getLogger(BackendConfigLogger.class);

   @Value("${app.url}")
   private String restUrl;

   @Value("${app.ws.url}")
   private String websocketUrl;

   /**
    * ApplicationReadyEvent fires after startup completes, so the placeholders are already resolved
    * here.
    */
   @EventListener(ApplicationReadyEvent.class)
   public void logResolvedBackend()
   {
      log.info("Resolved backend -> REST: {} | WebSocket: {}", restUrl, websocketUrl);
   }
}
