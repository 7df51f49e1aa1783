/*
 * Tests sign-in against a local HTTP sign-in service that runs as a separate Java process. The
 * authorize address shown on the sign-in screen is fetched without following its redirect, and the
 * redirect target is typed back as the return address. It checks the profile greeting and that the
 * refresh thread starts at sign-in and stops at logout. It also checks the alerts for a return
 * address with a wrong or missing state or code, and for a service that cannot be reached.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.Main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.framework.junit5.ApplicationTest;
import org.testfx.util.WaitForAsyncUtils;

class AuthenticationControllerTest extends ApplicationTest {

	private static final String RETURN = "https://login.microsoftonline.com/common/oauth2/nativeclient";
	private static Process service;
	private static String host;

	@BeforeAll
	static void startSignInService() throws Exception {
		// Port 0 lets the service take a free port; its first output line names the address, which
		// goes into the signin.host and profile.host properties.
		service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../stubs/SignInService.java", "0", "Ada", "Ada Lovelace")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		host = new BufferedReader(new InputStreamReader(service.getInputStream())).readLine().replace("Listening on ", "");
		System.setProperty("signin.host", host);
		System.setProperty("profile.host", host);
	}

	@AfterAll
	static void stopSignInService() {
		service.destroy();
		System.clearProperty("signin.host");
		System.clearProperty("profile.host");
	}

	@Override
	public void start(Stage stage) {
		new Main().start(stage);
	}

	private String signInAddress() {
		return lookup("#urlDisplay").queryAs(TextField.class).getText();
	}

	/**
	 * Sets the text on the FX thread, then clicks the field and presses Enter to submit it.
	 */
	private void enterReturnAddress(String url) {
		TextField returnUrl = lookup("#returnUrl").query();
		interact(() -> {
			returnUrl.setText(url);
			// After an alert, the window does not get the focus back by itself here.
			returnUrl.getScene().getWindow().requestFocus();
		});
		clickOn(returnUrl).type(KeyCode.ENTER);
	}

	private DialogPane alert() throws Exception {
		// Alerts can come from background work, so this waits up to ten seconds for a dialog pane
		// to appear.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> lookup(".dialog-pane").tryQuery().isPresent());
		return lookup(".dialog-pane").query();
	}

	/** Whether a thread that keeps the program alive waits for the next token refresh. */
	private static boolean refreshing() {
		// Looks for a non-daemon thread with a ScheduledThreadPoolExecutor frame on its stack;
		// such a thread keeps the JVM running, which is why Main exits on window close.
		return Thread.getAllStackTraces().entrySet().stream().filter(thread -> !thread.getKey().isDaemon())
				.flatMap(thread -> Arrays.stream(thread.getValue()))
				.anyMatch(frame -> frame.getClassName().startsWith(ScheduledThreadPoolExecutor.class.getName()));
	}

	@Test
	void signInShowsTheProfileOfTheSignedInUser() throws Exception {
		HttpURLConnection authorize = (HttpURLConnection) new URL(signInAddress()).openConnection();
		// Redirects are not followed so that the Location header, which carries the code and the
		// state, can be read.
		authorize.setInstanceFollowRedirects(false);
		// Another parameter first, as the service may add one.
		enterReturnAddress(authorize.getHeaderField("Location").replace("?", "?session_state=x&"));
		// Right after Enter, the progress screen that Main.login builds is showing.
		assertTrue(lookup(".progress-indicator").tryQuery().isPresent());

		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> lookup("#welcomeMessage").tryQuery().isPresent());
		assertEquals("Welcome, Ada", lookup("#welcomeMessage").queryLabeled().getText());
		assertTrue(lookup("#profileName").queryLabeled().getText().endsWith("\r\nAda Lovelace"));
		assertTrue(Main.getApplication().getAuthenticator().isLoggedIn());
		assertTrue(refreshing());

		clickOn("#logoutBtn");
		assertFalse(Main.getApplication().getAuthenticator().isLoggedIn());
		// After logout the refresh thread must end, and the wait allows up to five seconds for it.
		WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> !refreshing());
	}

	@Test
	void aWrongOrMissingStateIsRefusedWithoutATokenRequest() throws Exception {
		// The greedy pattern keeps only what follows the last "state=", which must parse as an
		// int.
		int state = Integer.parseInt(signInAddress().replaceAll(".*state=", ""));
		// Three return addresses: a state one off, no state, and no code. Each must raise the same
		// alert and leave the sign-in screen without a progress indicator.
		for (String url : List.of(RETURN + "?code=abc&state=" + (state + 1), RETURN + "?code=abc", RETURN + "?state=" + state)) {
			enterReturnAddress(url);
			DialogPane alert = alert();
			assertEquals("Invalid return url entered.", alert.getHeaderText());
			clickOn(alert.lookupButton(ButtonType.OK));
			assertTrue(lookup("#returnUrl").tryQuery().isPresent());
			assertFalse(lookup(".progress-indicator").tryQuery().isPresent());
		}
	}

	@Test
	void anUnreachableSignInServiceDisconnects() throws Exception {
		// Binding port 0 and then closing the socket yields a loopback port that nothing listens
		// on, so connecting to it is refused.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("signin.host", "http://127.0.0.1:" + closed.getLocalPort());
		}
		// A fresh sign-in screen reads the setting.
		interact(() -> Main.getApplication().logout());
		enterReturnAddress(RETURN + "?code=abc&state=" + signInAddress().replaceAll(".*state=", ""));

		DialogPane alert = alert();
		// The address is restored before the assertions, so a failure here cannot leave the
		// unreachable host in place.
		System.setProperty("signin.host", host);
		assertEquals("You have been disconnected", alert.getHeaderText());
		clickOn(alert.lookupButton(ButtonType.OK));
		assertTrue(lookup("#returnUrl").tryQuery().isPresent());
		assertFalse(Main.getApplication().getAuthenticator().isLoggedIn());
	}
}
