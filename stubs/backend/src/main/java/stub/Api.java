// Stand-in for the order server: sign-in, stores, stations, the order intake, and each order's
// receipt and labels, all worked out from data.json (read on every call) and the orders taken.
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/api/v1")
public class Api {

    record Item(String name, int quantity, long stationId) {
    }

    record Order(long storeId, String storeAlias, List<Item> items) {
    }

    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final Tokens tokens;
    private final SimpMessagingTemplate broker;

    @Value("${stub.data}")
    private String dataFile;

    Api(Tokens tokens, SimpMessagingTemplate broker) {
        this.tokens = tokens;
        this.broker = broker;
    }

    @PostMapping("/auth/login")
    public Map<String, Object> login(@RequestBody Map<String, String> credential) throws IOException {
        for (JsonNode user : data().path("users")) {
            if (user.path("username").asText().equals(credential.get("username"))
                    && !user.path("password").asText().isEmpty()
                    && user.path("password").asText().equals(credential.get("password"))) {
                return Map.of("tokens", tokens.issue(credential.get("username")), "username", credential.get("username"));
            }
        }
        throw new ResponseStatusException(HttpStatus.UNAUTHORIZED);
    }

    @PostMapping("/auth/token/refresh")
    public Map<String, String> refresh(@RequestBody(required = false) String refreshToken) {
        Map<String, String> pair = tokens.refresh(refreshToken);
        if (pair == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED);
        }
        return pair;
    }

    @GetMapping("/stores")
    public Map<String, Object> stores(@RequestHeader(value = "Authorization", required = false) String auth) throws IOException {
        authorize(auth);
        List<JsonNode> stores = new ArrayList<>();
        for (JsonNode store : data().path("stores")) {
            ObjectNode copy = store.deepCopy();
            copy.remove("stations");
            stores.add(copy);
        }
        return Map.of("data", stores);
    }

    @GetMapping("/stores/{id}/stations")
    public JsonNode stations(@RequestHeader(value = "Authorization", required = false) String auth,
                             @PathVariable long id) throws IOException {
        authorize(auth);
        return store(id).path("stations");
    }

    /** The intake a shop's till would call: keeps the order and tells the store's topic. */
    @PostMapping("/stores/{id}/orders")
    public Map<String, Object> takeOrder(@RequestHeader(value = "Authorization", required = false) String auth,
                                         @PathVariable long id, @RequestBody Map<String, List<Item>> body) throws IOException {
        authorize(auth);
        String alias = store(id).path("aliasName").asText();
        String uuid = UUID.randomUUID().toString();
        orders.put(uuid, new Order(id, alias, List.copyOf(body.getOrDefault("items", List.of()))));
        broker.convertAndSend("/topic/events.orders." + id,
                json.writeValueAsString(Map.of("storeAlias", alias, "uuid", uuid)));
        return Map.of("uuid", uuid, "storeAlias", alias, "items", orders.get(uuid).items());
    }

    @GetMapping("/stores/{id}/orders/{uuid}/invoice")
    public ResponseEntity<byte[]> invoice(@RequestHeader(value = "Authorization", required = false) String auth,
                                          @PathVariable long id, @PathVariable String uuid,
                                          @RequestParam(defaultValue = "false") boolean toImage,
                                          @RequestParam(defaultValue = "0") long stationId) throws IOException {
        authorize(auth);
        Order order = order(id, uuid);
        List<String> lines = new ArrayList<>();
        lines.add(store(id).path("name").asText());
        lines.add("Order " + uuid.substring(0, 8) + (stationId == 0 ? "" : " - " + stationName(id, stationId)));
        for (Item item : items(order, stationId)) {
            lines.add(item.quantity() + " x " + item.name());
        }
        return document(Documents.render(lines, toImage), toImage);
    }

    @GetMapping("/stores/{id}/orders/{uuid}/labels")
    public ResponseEntity<byte[]> labels(@RequestHeader(value = "Authorization", required = false) String auth,
                                         @PathVariable long id, @PathVariable String uuid,
                                         @RequestParam(defaultValue = "false") boolean toImage,
                                         @RequestParam(defaultValue = "0") long stationId) throws IOException {
        authorize(auth);
        List<Item> items = items(order(id, uuid), stationId);
        List<List<String>> labels = new ArrayList<>();
        for (Item item : items) {
            labels.add(List.of(item.name(), "Qty " + item.quantity()));
        }
        return ResponseEntity.ok().contentType(MediaType.parseMediaType("application/zip"))
                .body(Documents.zip(labels, toImage));
    }

    private static List<Item> items(Order order, long stationId) {
        return order.items().stream().filter(item -> stationId == 0 || item.stationId() == stationId).toList();
    }

    private String stationName(long storeId, long stationId) throws IOException {
        for (JsonNode station : store(storeId).path("stations")) {
            if (station.path("stationId").asLong() == stationId) {
                return station.path("name").asText();
            }
        }
        return "Station " + stationId;
    }

    private static ResponseEntity<byte[]> document(byte[] bytes, boolean png) {
        return ResponseEntity.ok().contentType(png ? MediaType.IMAGE_PNG : MediaType.APPLICATION_PDF).body(bytes);
    }

    private Order order(long storeId, String uuid) {
        Order order = orders.get(uuid);
        if (order == null || order.storeId() != storeId) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No such order");
        }
        return order;
    }

    private JsonNode store(long id) throws IOException {
        for (JsonNode store : data().path("stores")) {
            if (store.path("id").asLong() == id) {
                return store;
            }
        }
        throw new ResponseStatusException(HttpStatus.NOT_FOUND, "No such store");
    }

    private void authorize(String authorization) {
        if (tokens.userOf(authorization) == null) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED);
        }
    }

    private JsonNode data() throws IOException {
        return json.readTree(new File(dataFile));
    }
}
