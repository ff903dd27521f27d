/*
 * Sends requests to the server at app.url through OkHttp and, when asked, adds a bearer token
 * taken from the stored user tokens. call retries after IO errors and 401 responses up to the
 * configured count, and it refreshes tokens once per refused token. It returns the body either as
 * sanitized text or as raw bytes. refreshAuthToken goes through call itself, and its action name
 * is excluded from 401 handling.
 */
package com.ixveno.autoprint.services;

import com.ixveno.autoprint.common.IxveNoPreference;
import com.ixveno.autoprint.dtos.RestRequest;
import com.ixveno.autoprint.dtos.RestResponse;
import com.ixveno.autoprint.dtos.TokenPair;
import com.ixveno.autoprint.models.UserTokens;
import com.ixveno.autoprint.repositories.UserTokensRepository;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RestService extends AbstractService {

  private static final Logger log = LoggerFactory.getLogger(RestService.class);

  @Value("${app.url}")
  String appUrl;

  @Value("${app.rest.maxretries}")
  Integer maxRetries;

  /**
   * All three timeouts are read as seconds by callInternal.
   */
  @Value("${app.rest.connectTimeout}")
  long restConnectTimeout;

  @Value("${app.rest.readTimeout}")
  long restReadTimeout;

  @Value("${app.rest.writeTimeout}")
  long restWriteTimeout;

  @Autowired private UserTokensRepository userTokensRepository;

  @Autowired private UserRepositoryService userRepositoryService;

  @Autowired private IxveNoPreference ixveNoPreference;

  /**
   * Creates a new client on every call. The URL is app.url joined directly to the request URI. GET
   * requests get a null body, since OkHttp refuses a body for GET. The returned Response must be
   * closed by the caller, which call does with try-with-resources.
   */
  private Response callInternal(RestRequest restRequest) throws IOException {
    OkHttpClient client =
        new OkHttpClient()
            .newBuilder()
            .connectTimeout(restConnectTimeout, TimeUnit.SECONDS)
            .writeTimeout(restWriteTimeout, TimeUnit.SECONDS)
            .readTimeout(restReadTimeout, TimeUnit.SECONDS)
            .build();

    Request.Builder requestBuilder =
        new Request.Builder()
            .url(StringUtils.join(new String[] {appUrl, restRequest.getUri()}))
            .method(
                restRequest.getMethod(),
                (StringUtils.equals(restRequest.getMethod(), "GET")
                    ? null
                    : RequestBody.create(
                        MediaType.parse(restRequest.getMediaType()), restRequest.getBody())))
            .addHeader("Content-Type", restRequest.getMediaType())
            .addHeader("Connection", "keep-alive")
            .addHeader("Accept", "*/*");

    if (restRequest.getAuthRequired()) {
      // Tokens are read again on every attempt, so a retry after a refresh sends the new token.
      UserTokens userTokens = userRepositoryService.getUserTokens();
      requestBuilder.addHeader(
          "Authorization", StringUtils.join(new String[] {"Bearer ", userTokens.getAuthToken()}));
    }

    Request request = requestBuilder.build();
    return client.newCall(request).execute();
  }

  private String sanitizeResponse(String response) {
    // Strips anything in front of the first "{" unless the response starts with "[" or has no
    // "{", so JSON arrays and plain text pass through unchanged. For example, "xx{"a":1}" becomes
    // "{"a":1}".
    if (!StringUtils.isBlank(response) && response.indexOf("[") != 0 && response.contains("{")) {
      return response.substring(response.indexOf("{"));
    }
    return response;
  }

  /**
   * Makes at most maxRetries attempts, and a 401 uses up one of them, whether this call refreshed
   * the tokens or found them refreshed by another. If every attempt fails, or the refresh fails, it
   * returns an unsuccessful response with no status code. With maxRetries set to 0, no request is
   * sent at all.
   */
  public RestResponse call(RestRequest restRequest) {
    for (int i = 0; i < maxRetries; i++) {
      try (Response response = callInternal(restRequest)) {
        // A 401 on login or token refresh is not handled here, so it falls through as an
        // unsuccessful response and refreshAuthToken cannot call itself again.
        if (!StringUtils.equals("login", restRequest.getAction())
            && !StringUtils.equals("refresh_auth_token", restRequest.getAction())
            && response.code() == HttpStatus.UNAUTHORIZED.value()) {
          // Calls answered 401 at once refresh one at a time, and only while the stored token is
          // still the one that was refused; the others retry with the token already refreshed.
          synchronized (this) {
            // Compares the header that was actually sent with the stored token. If they differ,
            // another thread has already refreshed, so this call only retries.
            if (StringUtils.equals(
                    response.request().header("Authorization"),
                    StringUtils.join("Bearer ", userRepositoryService.getUserTokens().getAuthToken()))
                && !refreshAuthToken().getIsSuccessful()) {
              break;
            }
          }
          continue;
        }

        RestResponse restResponse =
            RestResponse.builder()
                .isSuccessful(response.isSuccessful())
                .statusCode(response.code())
                .build();

        // A null sanitize flag counts as false, which returns raw bytes.
        if (Optional.ofNullable(restRequest.getSanitize()).orElse(false)) {
          restResponse.setResponse(sanitizeResponse(response.body().string()));
        } else {
          restResponse.setResponseBytes(IOUtils.toByteArray(response.body().source().inputStream()));
        }
        return restResponse;
      } catch (IOException ioException) {
        // The error is logged, and the next attempt starts at once, with no delay.
        log.error(
            "Error performing action: {} Reason: {}",
            restRequest.getAction(),
            ioException.getLocalizedMessage());
      }
    }

    log.error("The auth mechanism not working");
    return RestResponse.builder().isSuccessful(false).build();
  }

  @Transactional
  public RestResponse refreshAuthToken() {
    UserTokens userTokens = userRepositoryService.getUserTokens();

    RestResponse restResponse =
        call(
            RestRequest.builder()
                .action("refresh_auth_token")
                .uri("/api/v1/auth/token/refresh")
                .method("POST")
                .body(userTokens.getRefreshToken())
                .mediaType("application/text")
                .authRequired(false)
                .sanitize(true)
                .build());

    if (restResponse.getIsSuccessful()) {
      // The sanitized text is parsed as a TokenPair. deleteAll followed by save keeps a single
      // token row, and the username is carried over from the old tokens.
      TokenPair tokenPair = new Gson().fromJson(restResponse.getResponse(), TokenPair.class);
      userTokensRepository.deleteAll();
      userTokensRepository.save(
          UserTokens.builder()
              .authToken(tokenPair.getJwt())
              .refreshToken(tokenPair.getRefreshToken())
              .username(userTokens.getUsername())
              .build());
    }

    return restResponse;
  }
}
