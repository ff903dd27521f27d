/*
 * Turns each order event frame into a print request: the JSON text payload is parsed into an
 * OrderResponse, and its store alias and uuid are passed to OrderService.printOrder.
 */
package com.ixveno.autoprint.services.handlers;

import com.ixveno.autoprint.dtos.OrderResponse;
import com.ixveno.autoprint.services.OrderService;
import com.google.gson.Gson;

import java.lang.reflect.Type;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.stereotype.Component;

@Component
public class WebsocketDataHandler implements StompFrameHandler {

    @Autowired
    OrderService orderService;

    @Override
    public Type getPayloadType(StompHeaders headers) {
        // Declaring String makes the client's StringMessageConverter deliver the frame body as
        // text, which handleFrame then parses as JSON.
        return String.class;
    }

    @Override
    public void handleFrame(StompHeaders headers, Object payload) {
        OrderResponse orderResponse = new Gson().fromJson(payload.toString(), OrderResponse.class);
        orderService.printOrder(orderResponse.getStoreAlias(), orderResponse.getUuid());

    }
}
