// Stand-in for the order server: issues and checks random access and refresh tokens, kept in
// memory only, so a restart forgets them all.
package stub;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class Tokens {

    private record Grant(String username, Instant expires) {
    }

    private final Map<String, Grant> access = new ConcurrentHashMap<>();
    private final Map<String, Grant> refresh = new ConcurrentHashMap<>();

    @Value("${stub.token.seconds}")
    private long accessSeconds;

    @Value("${stub.refresh.seconds}")
    private long refreshSeconds;

    /** A new token pair for the user: {"jwt", "refreshToken"}. */
    public Map<String, String> issue(String username) {
        String jwt = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        access.put(jwt, new Grant(username, Instant.now().plusSeconds(accessSeconds)));
        refresh.put(refreshToken, new Grant(username, Instant.now().plusSeconds(refreshSeconds)));
        return Map.of("jwt", jwt, "refreshToken", refreshToken);
    }

    /** The user of a live "Bearer" header, or null. */
    public String userOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        return live(access, authorization.substring("Bearer ".length()).trim());
    }

    /** Trades a live refresh token for a new pair; null when it is unknown or expired. */
    public Map<String, String> refresh(String refreshToken) {
        String username = live(refresh, refreshToken == null ? "" : refreshToken.trim());
        if (username == null) {
            return null;
        }
        refresh.remove(refreshToken.trim());
        return issue(username);
    }

    private static String live(Map<String, Grant> grants, String token) {
        Grant grant = grants.get(token);
        if (grant == null || grant.expires().isBefore(Instant.now())) {
            grants.remove(token);
            return null;
        }
        return grant.username();
    }
}
