package standin.pid;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;
import stubs.server.StubServer;

/**
 * Stands in for the ID sign-in (OAuth 2) server: the authorization endpoint answers with a code
 * to the redirect URI, the token endpoint exchanges it (PKCE checked) or a refresh token for an
 * access token. The access token carries the user's id and number in its JWT-style payload; the
 * user is the request's login_hint (or "user").
 */
public final class IdServer extends StubServer {
    private static final long EXPIRES_IN = 3600;

    private static final class Grant {
        final String clientId, redirectUri, challenge, user;

        Grant(String clientId, String redirectUri, String challenge, String user) {
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.challenge = challenge;
            this.user = user;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Long> userIds = new ConcurrentHashMap<>();

    public IdServer() throws IOException {
        super();
        on("/", this::handle);
        start();
    }

    public String authorizationEndpoint() {
        return baseUrl() + "/oauth2/authorize";
    }

    public String tokenEndpoint() {
        return baseUrl() + "/oauth2/token";
    }

    /** The user number an access token was issued to, or null for an unknown token. */
    public String userOf(String accessToken) {
        // A token resolves here even after its exp has passed, since nothing checks or drops
        // expired access tokens; an OAuth 2 resource check rejects expired tokens.
        return accessTokens.get(accessToken);
    }

    public long userId(String userNo) {
        return userIds.computeIfAbsent(userNo, u -> (long) (userIds.size() + 1));
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String s256(String verifier) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }

    private Response handle(Request request) throws Exception {
        if (request.path.equals("/oauth2/authorize")) {
            return authorize(parseForm(request.query));
        } else if (request.path.equals("/oauth2/token") && request.method.equals("POST")) {
            return token(parseForm(request.bodyText()));
        } else {
            return Response.json(404, "{\"error\":\"not_found\"}");
        }
    }

    private Response authorize(Map<String, String> q) {
        String redirect = q.get("redirect_uri");
        if (redirect == null || q.get("client_id") == null) {
            return Response.json(400, "{\"error\":\"invalid_request\"}");
        }
        String answer;
        if (!"code".equals(q.get("response_type"))) {
            answer = "error=unsupported_response_type";
        } else {
            String code = newToken();
            String user = q.getOrDefault("login_hint", "user");
            // A code stays valid until it is exchanged, since nothing removes it after a time,
            // whereas an OAuth 2 server expires authorization codes shortly after issuing them.
            codes.put(code, new Grant(q.get("client_id"), redirect, q.get("code_challenge"), user));
            answer = "code=" + code;
        }
        String state = q.get("state");
        if (state != null) answer += "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8);
        return new Response(302, "text/plain", new byte[0])
                .header("Location", redirect + (redirect.contains("?") ? "&" : "?") + answer);
    }

    private Response token(Map<String, String> f) throws Exception {
        String user;
        if ("authorization_code".equals(f.get("grant_type"))) {
            Grant grant = codes.remove(String.valueOf(f.get("code")));
            boolean pkce = grant != null && (grant.challenge == null
                    || (f.get("code_verifier") != null && grant.challenge.equals(s256(f.get("code_verifier")))));
            if (grant == null || !grant.redirectUri.equals(f.get("redirect_uri"))
                    || !grant.clientId.equals(f.get("client_id")) || !pkce) {
                return Response.json(400, "{\"error\":\"invalid_grant\"}");
            }
            user = grant.user;
        } else if ("refresh_token".equals(f.get("grant_type"))) {
            user = refreshTokens.remove(String.valueOf(f.get("refresh_token")));
            if (user == null) {
                return Response.json(400, "{\"error\":\"invalid_grant\"}");
            }
        } else {
            return Response.json(400, "{\"error\":\"unsupported_grant_type\"}");
        }
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("user_id", userId(user)).put("user_no", user).put("exp", now + EXPIRES_IN);
        String access = b64("{\"alg\":\"none\"}") + "." + b64(claims.toString()) + "." + newToken();
        String refresh = newToken();
        accessTokens.put(access, user);
        refreshTokens.put(refresh, user);
        return Response.json(new JSONObject().put("access_token", access).put("token_type", "Bearer")
                .put("expires_in", EXPIRES_IN).put("refresh_token", refresh).toString());
    }
}
