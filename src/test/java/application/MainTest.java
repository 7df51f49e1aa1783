/*
 * Drives the whole application through its screens with TestFX. Each test starts a fresh Main on
 * the test stage, which opens the sign-in screen. It then clicks through continuing without login,
 * the tool box, the about window, the language dialog and logout. Tests check controls found by id
 * or text, the stage's title and scene, and the usage file the inventory tool writes.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javafx.scene.Scene;
import javafx.scene.chart.LineChart;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.testfx.framework.junit5.ApplicationTest;

class MainTest extends ApplicationTest {

	/**
	 * Kept so tests can compare the stage's scene and title after each step.
	 */
	private Stage stage;

	@Override
	public void start(Stage stage) {
		this.stage = stage;
		// Main.start stores the new Main as the static application, so Main.getApplication refers
		// to this run's instance.
		new Main().start(stage);
	}

	private String welcome() {
		return lookup("#welcomeMessage").queryLabeled().getText();
	}

	/**
	 * Opens the language dialog, selects LANGUAGE in its combo box on the FX thread, and closes
	 * the dialog with BUTTON, either OK or CANCEL.
	 */
	private void chooseLanguage(String language, ButtonType button) {
		clickOn("#languageBtn");
		ComboBox<String> choice = lookup(".combo-box").query();
		interact(() -> choice.getSelectionModel().select(language));
		clickOn(lookup(".dialog-pane").queryAs(DialogPane.class).lookupButton(button));
	}

	@Test
	void startShowsTheSignInScreen() {
		TextField urlDisplay = lookup("#urlDisplay").query();
		assertFalse(urlDisplay.isEditable());
		assertTrue(urlDisplay.getText().contains("?client_id=") && urlDisplay.getText().contains("&state="));
		assertTrue(lookup("#loginLink").tryQuery().isPresent() && lookup("#returnUrl").tryQuery().isPresent());
	}

	@Test
	void continueWithoutLoginGreetsTheDefaultUser() {
		clickOn("Continue without login");
		assertEquals("Welcome, Guest", welcome());
	}

	@Test
	void toolBoxOpensTheToolAndBackRecordsItsUsage() throws Exception {
		Path data = Path.of("data", "Tool_Manage_Inventory.txt");
		// The usage file is removed first so the read below sees only this run's record.
		Files.deleteIfExists(data);
		clickOn("Continue without login");
		assertTrue(lookup("#widgetPane").queryAs(FlowPane.class).getChildren().isEmpty());

		clickOn("Inventory");
		// The pause gives the category's tool entries time to appear before one is clicked.
		sleep(1, TimeUnit.SECONDS);
		clickOn("Manage Inventory");
		assertEquals("Inventory - Manage Inventory", stage.getTitle());
		clickOn("#backBtn");

		// Leaving the tool writes the record " 0", and the dashboard's chart then holds one point.
		assertEquals(" 0", Files.readString(data));
		LineChart<?, ?> chart = lookup(".chart").query();
		assertEquals(1, chart.getData().get(0).getData().size());
	}

	@Test
	void aboutOpensAModalWindow() {
		clickOn("Continue without login").clickOn("#aboutBtn");
		Label author = lookup("Created by Alex Sample").query();
		Stage about = (Stage) author.getScene().getWindow();
		assertEquals(Modality.APPLICATION_MODAL, about.getModality());
		assertTrue(lookup("Github").tryQuery().isPresent());
		interact(about::close);
	}

	@Test
	void displayLanguageReloadsTheDashboardOnANewChoice() {
		clickOn("Continue without login");
		Scene english = stage.getScene();
		// Choosing the language already in use with OK keeps the very same scene, so nothing is
		// reloaded.
		chooseLanguage("English", ButtonType.OK);
		assertSame(english, stage.getScene());

		chooseLanguage("简体中文", ButtonType.OK);
		assertEquals("欢迎，访客", welcome());
		Scene chinese = stage.getScene();
		// Cancel leaves the Chinese scene in place even though English was selected.
		chooseLanguage("English", ButtonType.CANCEL);
		assertSame(chinese, stage.getScene());

		chooseLanguage("English", ButtonType.OK);
		assertEquals("Welcome, Guest", welcome());
	}

	@Test
	void logoutFromTheDashboardAndTheToolShowsTheSignInScreen() {
		clickOn("Continue without login").clickOn("#logoutBtn");
		assertTrue(lookup("#returnUrl").tryQuery().isPresent());

		// Logout is tried from the tool screen as well, after which the authenticator reports that
		// no user is signed in.
		clickOn("Continue without login").clickOn("Inventory");
		sleep(1, TimeUnit.SECONDS);
		clickOn("Manage Inventory").clickOn("#logoutBtn");
		assertTrue(lookup("#returnUrl").tryQuery().isPresent());
		assertFalse(Main.getApplication().getAuthenticator().isLoggedIn());
	}
}
