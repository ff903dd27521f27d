// Stand-in for the order server: REST under /api/v1, the STOMP websocket at /ws, and the update
// host's files under /updates/. Not part of the program; see the README.
package stub;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.server.HandshakeInterceptor;

@SpringBootApplication
public class StubServer {

    public static void main(String[] args) {
        SpringApplication.run(StubServer.class, args);
    }

    /** Plain websocket STOMP endpoint; the handshake needs a live bearer token. */
    @Configuration
    @EnableWebSocketMessageBroker
    static class WebSocketConfig implements WebSocketMessageBrokerConfigurer {
        private final Tokens tokens;

        WebSocketConfig(Tokens tokens) {
            this.tokens = tokens;
        }

        @Override
        public void configureMessageBroker(MessageBrokerRegistry registry) {
            registry.enableSimpleBroker("/topic");
        }

        @Override
        public void registerStompEndpoints(StompEndpointRegistry registry) {
            registry.addEndpoint("/ws").addInterceptors(new HandshakeInterceptor() {
                @Override
                public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response,
                                               WebSocketHandler handler, Map<String, Object> attributes) {
                    if (tokens.userOf(request.getHeaders().getFirst("Authorization")) != null) {
                        return true;
                    }
                    response.setStatusCode(HttpStatus.UNAUTHORIZED);
                    return false;
                }

                @Override
                public void afterHandshake(ServerHttpRequest request, ServerHttpResponse response,
                                           WebSocketHandler handler, Exception exception) {
                }
            });
        }
    }
}
