/*
 * A stand-in for the Microsoft sign-in (OAuth 2.0 code flow) and profile service, so that sign-in
 * can be tried and tested on this machine. It is not the real service: it keeps the codes and
 * tokens it issues in memory and knows one user, named by its arguments.
 *
 * Run: java stubs/SignInService.java PORT GIVEN_NAME DISPLAY_NAME   (PORT 0 takes a free port)
 * It listens on 127.0.0.1 and prints "Listening on http://127.0.0.1:PORT".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SignInService {

	private static final SecureRandom random = new SecureRandom();
	private static final Set<String> codes = ConcurrentHashMap.newKeySet();
	private static final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	private static final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

	public static void main(String[] args) throws IOException {
		String givenName = args[1];
		String displayName = args[2];
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);

		// The browser's step: sends the user back to redirect_uri with a new code and the request's state.
		server.createContext("/common/oauth2/v2.0/authorize", exchange -> {
			Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
			if (query.get("redirect_uri") == null) {
				send(exchange, 400, "{\"error\":\"invalid_request\"}");
				return;
			}
			String location = query.get("redirect_uri") + "?code=" + issue(codes);
			if (query.get("state") != null)
				location += "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Location", location);
			send(exchange, 302, "");
		});

		// Trades a code it issued (once) or a refresh token it issued for new tokens.
		server.createContext("/common/oauth2/v2.0/token", exchange -> {
			Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String grantType = String.valueOf(form.get("grant_type"));
			boolean granted = exchange.getRequestMethod().equals("POST")
					&& (grantType.equals("authorization_code") && codes.remove(String.valueOf(form.get("code")))
							|| grantType.equals("refresh_token") && refreshTokens.remove(String.valueOf(form.get("refresh_token"))));
			if (granted)
				send(exchange, 200, "{\"token_type\":\"Bearer\",\"expires_in\":3600,\"access_token\":\"" + issue(accessTokens)
						+ "\",\"refresh_token\":\"" + issue(refreshTokens) + "\"}");
			else
				send(exchange, 400, "{\"error\":\"invalid_grant\"}");
		});

		// The signed-in user's profile, for an access token it issued.
		server.createContext("/v1.0/me", exchange -> {
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			if (authorization != null && authorization.startsWith("Bearer ") && accessTokens.contains(authorization.substring(7)))
				send(exchange, 200, "{\"givenName\":\"" + json(givenName) + "\",\"displayName\":\"" + json(displayName) + "\"}");
			else
				send(exchange, 401, "{\"error\":\"InvalidAuthenticationToken\"}");
		});

		server.start();
		System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort());
	}

	private static String issue(Set<String> issued) {
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		String value = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		issued.add(value);
		return value;
	}

	private static Map<String, String> parse(String encoded) {
		Map<String, String> values = new HashMap<>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0)
					values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static String json(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
