/*
 * Runs an OAuth 2.0 authorization-code sign-in. initialize builds the authorize URL with a random
 * state, shows it and opens it from the link. The user then pastes the redirect URL back, and
 * pressing Enter calls authenticateUser. That parses the code and checks the state, then builds a
 * background Task that trades the code for access and refresh tokens at the token endpoint and
 * passes it to the application's login method. After a successful exchange, a single-thread
 * scheduler posts the refresh token every 50 minutes and replaces both tokens; stopTokenRefresh
 * ends that schedule. getAccessToken and isLoggedIn read the tokens those background threads
 * write.
 */
package controllers;

import application.Main;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.fluent.Content;
import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;

public class AuthenticationController {

	// CONSTANTS USED FOR AUTHORIZATION FLOW
	
	// Registered application information
	private final String client_id = "YOUR_CLIENT_ID";
	/**
	 * With response_type "code" and response_mode "query", the code comes back in the redirect
	 * URL's query string, which is where parseAuthorizationCode looks for it.
	 */
	private final String response_type = "code";
	/**
	 * The same redirect_uri goes into the authorize URL and into both token requests; the OAuth
	 * 2.0 code exchange requires it to match the one used when the code was issued.
	 */
	private final String redirect_uri = "https://login.microsoftonline.com/common/oauth2/nativeclient";
	private final String response_mode = "query";
	/**
	 * Scopes are one space-separated list; offline_access is the scope that asks the token
	 * endpoint to also return a refresh_token, which the login task reads.
	 */
	private final String scope = "offline_access user.readbasic.all user.read" + " "
			+ "user.readwrite files.read files.readWrite calendars.read calendars.readwrite";
	
	// Random generated security token
	private final int state = new SecureRandom().nextInt(65536);
	
	// Authorization code
	private String authorizationCode = null;
	
	// The token
	private final String grant_type_code = "authorization_code";
	/**
	 * grant_type_code is sent for the first exchange of the code; grant_type_token is sent by
	 * every periodic refresh.
	 */
	private final String grant_type_token = "refresh_token";
	/**
	 * Stays null until the first exchange stores a value, so isLoggedIn is false before then; the
	 * login task thread and then the refresh thread overwrite it.
	 */
	private String accessToken = null;
	/**
	 * Replaced on every refresh with the new refresh_token from the response, so the next run
	 * posts the latest one.
	 */
	private String refreshToken = null;
	/**
	 * Created only after a successful login, so it stays null when the user skips sign-in or the
	 * exchange fails; stopTokenRefresh checks for that.
	 */
	private ScheduledExecutorService refreshTokenExecutor = null;
	
	// The endpoints, on the sign-in host of the setting "signin.host"
	private final String signInHost = System.getProperty("signin.host", "https://login.microsoftonline.com");
	private final String codeEndpoint = signInHost + "/common/oauth2/v2.0/authorize?";
	private final String tokenEndpoint = signInHost + "/common/oauth2/v2.0/token";
	
	@FXML private Hyperlink loginLink;
	@FXML private TextField urlDisplay;
	@FXML private TextField returnUrl;
	
	/**
	 * Each string value is URL-encoded; URLEncoder turns the spaces in scope into "+". The int
	 * state is appended as is. The finished URL is captured by the link handler, so it stays fixed
	 * for this controller.
	 */
	@FXML
	public void initialize() throws UnsupportedEncodingException {
		
		// Build url
		String url = new StringBuilder()
				.append(codeEndpoint)
				.append("client_id=").append(URLEncoder.encode(client_id, "UTF-8"))
				.append("&response_type=").append(URLEncoder.encode(response_type, "UTF-8"))
				.append("&redirect_uri=").append(URLEncoder.encode(redirect_uri, "UTF-8"))
				.append("&response_mode=").append(URLEncoder.encode(response_mode, "UTF-8"))
				.append("&scope=").append(URLEncoder.encode(scope, "UTF-8"))
				.append("&state=").append(state)
				.toString();
		
		// Create event handler to launch url
		loginLink.setOnAction(event -> Main.getApplication().getHostServices().showDocument(url));
		
		// Display url
		urlDisplay.setText(url);
		
		// Submit when Enter is released in the return url field
		returnUrl.setOnKeyReleased((KeyEvent event) -> { if(event.getCode() == KeyCode.ENTER) authenticateUser(); });
	
	}
	
	/**
	 * Expects the return URL as "...?code=ABC&state=123", its parameters in any order.
	 * Example: code "ABC", state 123.
	 */
	protected void parseAuthorizationCode() {
		// Whatever the user pasted, including the full redirect URL with its query.
		String url = returnUrl.getText();
		try {
			// The code and state are read by name from the query; a missing state or one that is
			// not a number throws, and the user sees the alert.
			authorizationCode = null;
			Integer state = null;
			// trim drops whitespace picked up when pasting. URLEncodedUtils decodes each value,
			// and if a name appears twice, the later value wins because the loop overwrites.
			for (NameValuePair parameter : URLEncodedUtils.parse(new URI(url.trim()), StandardCharsets.UTF_8)) {
				if (parameter.getName().equals("code"))
					authorizationCode = parameter.getValue();
				else if (parameter.getName().equals("state"))
					state = Integer.valueOf(parameter.getValue());
			}
			// The null check comes first so that unboxing state for the comparison cannot throw; a
			// reply meant for another sign-in carries a different state and is rejected here.
			if ( authorizationCode == null || state == null || state != this.state )
				throw new AuthenticationException();
			
			System.out.println("[Success] Obtained authorization code.");
		} catch (NumberFormatException|URISyntaxException|AuthenticationException ex) {
			
			// Cleared so that authenticateUser sees null and stops, even when a code was read
			// before the state failed.
			authorizationCode = null;
			
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Invalid Input");
			alert.setHeaderText("Invalid return url entered.");
			String content = "Please check your url and try again.";
			alert.setContentText(content);
			// Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the minimum height follows the
			// content and the text is not cut off.
			alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
			alert.showAndWait();

		}
		
	}
	
	/**
	 * Parsing runs on the calling FX thread, where its alert can block with showAndWait; only the
	 * network exchange is moved into the Task.
	 */
	protected void authenticateUser() {
		
		parseAuthorizationCode();
		
		if(authorizationCode == null)
			return;
		
		// Reports progress 0.5, 0.75 and 1.0, then -1 (indeterminate) with "Done!", and the two
		// sleeps keep each stage visible to whatever binds to the task's message and progress.
		Task<Void> loginTask = new Task<Void>() {

			@Override
			public Void call() throws InterruptedException {
				try {

					System.out.println("Querying for token...");
					updateMessage("Querying for token...");
					updateProgress(0.5, 1.0);
					// Form POST with a 10-second connect timeout; returnContent throws
					// HttpResponseException for any status of 300 or above, and the IOException
					// branch below handles it.
					Content content = Request.Post(tokenEndpoint)
							.bodyForm(
									Form.form().add("client_id", client_id)
									.add("scope", scope)
									.add("code", authorizationCode)
									.add("grant_type", grant_type_code)
									.add("redirect_uri", redirect_uri)
									.build()
							).connectTimeout(10000)
							.execute()
							.returnContent();
					System.out.println("Response received.");
					// JsonObject.get returns null for an absent key, so a reply without
					// access_token or refresh_token throws NullPointerException and lands in the
					// general catch.
					JsonObject json = new JsonParser().parse(content.asString()).getAsJsonObject();
					accessToken = json.get("access_token").getAsString();
					System.out.println("Obtained access token.");
					updateMessage("Obtained access token...");
					updateProgress(0.75, 1.0);
					refreshToken = json.get("refresh_token").getAsString();
					System.out.println("Obtained refresh token.");
					updateMessage("Querying refresh token...");
					updateProgress(1.0, 1.0);
					Thread.sleep(200);
					// A progress of -1 makes a bound JavaFX progress indicator indeterminate.
					updateProgress(-1.0, 1.0);
					updateMessage("Done!");
					Thread.sleep(1200);
					
					// Runs on the scheduler thread. A failed request leaves both tokens unchanged
					// until the next period, but any exception thrown from here, such as a missing
					// key, stops all later runs, because scheduleAtFixedRate suppresses further
					// executions after one throws.
					Runnable refreshTask = () -> {
						
						Content refreshedContent = null;
						try {
							refreshedContent = Request.Post(tokenEndpoint)
									.bodyForm(
											Form.form().add("client_id", client_id)
											.add("scope", scope)
											.add("refresh_token", refreshToken)
											.add("grant_type", grant_type_token)
											.add("redirect_uri", redirect_uri)
											.build()
									).connectTimeout(10000)
									.execute()
									.returnContent();
						} catch (ClientProtocolException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						System.out.println("Response received: " + (refreshedContent != null));
						if(refreshedContent != null) {
							JsonObject refreshedJson = new JsonParser().parse(refreshedContent.asString()).getAsJsonObject();
							accessToken = refreshedJson.get("access_token").getAsString();
							System.out.println("Obtained access token.");
							refreshToken = refreshedJson.get("refresh_token").getAsString();
							System.out.println("Obtained refresh token.");
						}
						
					};
					// A new executor is made for each successful login; with a 50-minute delay and
					// period, refreshes happen 50, 100, 150… minutes after sign-in.
					refreshTokenExecutor = Executors.newSingleThreadScheduledExecutor();
					refreshTokenExecutor.scheduleAtFixedRate(refreshTask, 50, 50, TimeUnit.MINUTES);
				
				} catch (ConnectTimeoutException | UnknownHostException | ConnectException ex) {
					
					// These exception types are IOExceptions, so this catch has to stay ahead of
					// the general IOException catch. Alerts are shown on the FX thread.
					Platform.runLater(() -> {
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("An error has occurred");
						alert.setHeaderText("You have been disconnected");
						String content = "Please check your network connection and try again.";
						alert.setContentText(content);
						alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
						alert.showAndWait();
					});
					
					// cancel() marks the task cancelled instead of succeeded, so listeners on the
					// task can tell the failure apart; call still returns null afterwards.
					cancel();
					
				} catch (IOException ex) {
					// For a rejected exchange, the status printed below comes from
					// HttpResponseException, for example 400 when the code was already used or has
					// expired.
					ex.printStackTrace();
					System.out.println("Error Message: " + ex.getMessage());
					if(ex instanceof HttpResponseException)
						System.out.println("Error Code: " + ((HttpResponseException) ex).getStatusCode());
					Platform.runLater(() -> {
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("An error has occurred.");
						alert.setHeaderText("We were unable to log you in.");
						String content = "Please try again.";
						alert.setContentText(content);

						// work around to make the alert larger
						alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
						
						alert.showAndWait();
					});
					
					cancel();

				} catch (Exception ex) {
					
					Platform.runLater(() -> {
						Alert alert = new Alert(Alert.AlertType.ERROR);
						alert.setTitle("An unexpected error has occurred.");
						alert.setHeaderText("We were unable to log you in.");
						String content = "The error has been recorded in a log file. Please try again.";
						alert.setContentText(content);

						// work around to make the alert larger
						alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
						
						alert.showAndWait();
					});
					
					// Any other failure, including a NullPointerException from a missing JSON key,
					// is handed to the application's exception log, which the alert text refers
					// to.
					Main.logException(ex);
					
					cancel();
					
				}
				
				return null;
			}
			
		};
		
		// The application's login receives the task, so the task's message and progress are meant
		// to be observed there.
		Main.getApplication().login(loginTask);
		
	}
	
	/**
	 * Stops the token refresh of this sign-in; the application calls it at logout.
	 */
	public void stopTokenRefresh() {
		// shutdownNow interrupts a refresh in progress and drops pending runs; the field keeps the
		// dead executor rather than being reset to null.
		if(refreshTokenExecutor != null)
			refreshTokenExecutor.shutdownNow();
	}
	
	@FXML
	public void continueWithoutLogin() {
		// Leaves accessToken null, so isLoggedIn stays false and the dashboard falls back to the
		// default user name.
		Main.getApplication().continueWithoutLogin();		
	}
	
	public String getAccessToken() { return accessToken; }	
	/**
	 * True as soon as any access token is stored, whether by the first exchange or a later
	 * refresh.
	 */
	public boolean isLoggedIn() { return accessToken != null; }
	
}
