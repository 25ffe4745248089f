// Stands in for the Twitter API as twitter4j 3.0.6 calls it for the app, under http://localhost/twitter/ (the
// twitter4j.* system properties in stubs/standin/twitter4j.properties point it here): OAuth 1.0a request token,
// authorize page (redirects to the callback with a verifier), access token, and account/verify_credentials,
// users/show, followers/ids, application/rate_limit_status and statuses/update. Users come from data/twitter.json.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Twitter {
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final int FOLLOWER_CALLS_PER_WINDOW = 15;
    private final List<Map<String, Object>> users;
    /** Request and access tokens: secret, callback, verifier, user id, and for access tokens the rate-limit window. */
    private final Map<String, Map<String, Object>> tokens = new HashMap<>();
    final List<Map<String, Object>> tweets = Collections.synchronizedList(new ArrayList<>());

    @SuppressWarnings("unchecked")
    Twitter(File dir) throws IOException {
        users = StandInServer.JSON.readValue(new File(dir, "twitter.json"), List.class);
    }

    synchronized void handle(HttpExchange ex, String path, byte[] body) throws IOException {
        Map<String, String> p = StandInServer.form(ex.getRequestURI().getRawQuery());
        p.putAll(StandInServer.form(new String(body, StandardCharsets.UTF_8)));
        Matcher m = OAUTH_PARAM.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        while (m.find()) {
            p.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        Map<String, Object> token = tokens.get(p.get("oauth_token"));
        switch (path) {
        case "oauth/request_token": {
            String t = token(Backend.map("callback", p.get("oauth_callback")), "");
            text(ex, 200, "oauth_token=" + t + "&oauth_token_secret=" + tokens.get(t).get("secret") + "&oauth_callback_confirmed=true");
            return;
        }
        // Twitter shows a page where the user signs in and approves the app; this stub shows no
        // page and answers at once with a 302 to the stored callback, carrying the token and a
        // fresh verifier.
        case "oauth/authorize":
        case "oauth/authenticate": {
            // Signs in the user named by screen_name, else the first user of the data.
            Map<String, Object> who = p.containsKey("screen_name") ? user(p.get("screen_name")) : users.get(0);
            if (token == null || token.get("callback") == null || who == null) {
                text(ex, 401, "Invalid request token.");
                return;
            }
            token.put("user", who.get("id"));
            token.put("verifier", UUID.randomUUID().toString().replace("-", ""));
            String callback = (String) token.get("callback");
            ex.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + p.get("oauth_token")
                    + "&oauth_verifier=" + token.get("verifier"));
            text(ex, 302, "");
            return;
        }
        case "oauth/access_token": {
            if (token == null || token.get("verifier") == null || !token.get("verifier").equals(p.get("oauth_verifier"))) {
                text(ex, 401, "Invalid request token or verifier.");
                return;
            }
            tokens.remove(p.get("oauth_token"));
            Map<String, Object> who = user(token.get("user"));
            String t = token(Backend.map("user", who.get("id"), "access", true), who.get("id") + "-");
            text(ex, 200, "oauth_token=" + t + "&oauth_token_secret=" + tokens.get(t).get("secret") + "&user_id=" + who.get("id")
                    + "&screen_name=" + who.get("screen_name"));
            return;
        }
        }
        // Only the token is looked up; the stub never checks the oauth_signature or nonce that
        // Twitter verifies on each request.
        if (token == null || token.get("access") == null) {
            json(ex, 401, error(89, "Invalid or expired token."));
            return;
        }
        Map<String, Object> me = user(token.get("user"));
        Map<String, Object> named = p.containsKey("user_id") ? user(Long.valueOf(p.get("user_id")))
                : p.containsKey("screen_name") ? user(p.get("screen_name")) : me;
        long window = System.currentTimeMillis() / 900000;
        if (!Long.valueOf(window).equals(token.get("window"))) {
            token.put("window", window);
            token.put("followerCalls", 0);
        }
        switch (path) {
        case "1.1/account/verify_credentials.json":
            json(ex, 200, userJson(me));
            return;
        case "1.1/users/show.json":
        // The stub ignores cursor and count and returns every follower in one page with
        // next_cursor 0, whereas Twitter pages the ids, at most 5000 per page.
        case "1.1/followers/ids.json":
            if (named == null) {
                json(ex, 404, error(34, "Sorry, that page does not exist."));
            } else if (path.endsWith("show.json")) {
                json(ex, 200, userJson(named));
            } else if ((Integer) token.get("followerCalls") >= FOLLOWER_CALLS_PER_WINDOW) {
                json(ex, 429, error(88, "Rate limit exceeded"));
            } else {
                token.put("followerCalls", (Integer) token.get("followerCalls") + 1);
                json(ex, 200, Backend.map("ids", named.get("followers"), "next_cursor", 0, "previous_cursor", 0));
            }
            return;
        case "1.1/application/rate_limit_status.json": {
            Map<String, Object> ids = Backend.map("limit", FOLLOWER_CALLS_PER_WINDOW, "remaining",
                    FOLLOWER_CALLS_PER_WINDOW - (Integer) token.get("followerCalls"), "reset", (window + 1) * 900);
            json(ex, 200, Backend.map("resources", Backend.map("followers", Backend.map("/followers/ids", ids))));
            return;
        }
        case "1.1/statuses/update.json": {
            // Ids count up from a fixed base, and the reply carries only a few of a Twitter
            // status's fields; no duplicate or length check is made, though Twitter rejects a
            // repeated status and an over-long one.
            Map<String, Object> tweet = Backend.map("id", 400000000000L + tweets.size(), "created_at", twitterDate(new Date()),
                    "text", p.get("status"), "source", "web", "truncated", false, "user_id", me.get("id"));
            tweets.add(tweet);
            Map<String, Object> status = new HashMap<>(tweet);
            status.put("id_str", "" + tweet.get("id"));
            status.put("user", userJson(me));
            json(ex, 200, status);
            return;
        }
        }
        json(ex, 404, error(34, "Sorry, that page does not exist."));
    }

    private String token(Map<String, Object> data, String prefix) {
        String t = prefix + UUID.randomUUID().toString().replace("-", "");
        data.put("secret", UUID.randomUUID().toString().replace("-", ""));
        tokens.put(t, data);
        return t;
    }

    /** The user with that id (a number) or screen name (a string), or null. */
    private Map<String, Object> user(Object key) {
        for (Map<String, Object> u : users) {
            if (key instanceof Number ? ((Number) u.get("id")).longValue() == ((Number) key).longValue() : u.get("screen_name").equals(key)) {
                return u;
            }
        }
        return null;
    }

    private Map<String, Object> userJson(Map<String, Object> u) {
        long id = ((Number) u.get("id")).longValue();
        int statuses = 0;
        for (Map<String, Object> t : tweets) {
            statuses += ((Number) t.get("user_id")).longValue() == id ? 1 : 0;
        }
        int friends = 0;
        for (Map<String, Object> other : users) {
            for (Object f : (List<?>) other.get("followers")) {
                friends += ((Number) f).longValue() == id ? 1 : 0;
            }
        }
        String image = "http://images.example/profile_images/" + id + "_normal.png";
        return Backend.map("id", id, "id_str", "" + id, "name", u.get("name"), "screen_name", u.get("screen_name"), "created_at", u.get("created_at"),
                "profile_image_url", image, "profile_image_url_https", image, "followers_count", ((List<?>) u.get("followers")).size(),
                "friends_count", friends, "statuses_count", statuses, "protected", false);
    }

    private static Map<String, Object> error(int code, String message) {
        return Backend.map("errors", List.of(Backend.map("code", code, "message", message)));
    }

    private static String twitterDate(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private static void text(HttpExchange ex, int code, String text) throws IOException {
        StandInServer.send(ex, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, int code, Object value) throws IOException {
        StandInServer.send(ex, code, "application/json; charset=utf-8", StandInServer.JSON.writeValueAsBytes(value));
    }
}
