/*
 * Tests the inventory tool's screen on its own. Start runs Main, then swaps in the
 * Tool_Manage_Inventory scene and hands its controller the tool, as ToolManager.loadToolScene
 * does. Helpers read the rows by their listItem style class, load CSV text written to a temporary
 * folder, and wait for the loaded-file label or an alert. The tests cover editing, saving, loading
 * and refusing a malformed file, literal search, sorting, and loan and return.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import application.Main;

import controllers.core.Tool;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.framework.junit5.ApplicationTest;
import org.testfx.util.WaitForAsyncUtils;

class Tool_Manage_InventoryControllerTest extends ApplicationTest {

	@TempDir
	Path folder;
	private Tool_Manage_InventoryController controller;

	@Override
	public void start(Stage stage) {
		new Main().start(stage);
		// A fresh loader is needed so that getController returns this scene's controller.
		FXMLLoader loader = new FXMLLoader();
		stage.setScene(Main.getApplication().loadScene(loader, "Tool_Manage_Inventory"));
		controller = loader.getController();
		controller.setTool(new Tool("Inventory", "Manage Inventory"));
	}

	/** The item rows, then the add row, each as its name and quantity fields. */
	private List<HBox> rows() {
		return lookup(".listItem").queryAllAs(HBox.class).stream().collect(Collectors.toList());
	}

	private List<String> names() {
		// Only fields that are not disabled count, so a row whose name field is disabled adds no
		// name.
		return rows().stream().map(row -> (TextField) row.getChildren().get(0))
				.filter(name -> !name.isDisabled()).map(TextField::getText).collect(Collectors.toList());
	}

	private TextField field(int row, int index) {
		return (TextField) rows().get(row).getChildren().get(index);
	}

	private String text(String id) {
		return lookup(id).queryLabeled().getText();
	}

	private void load(String name, String csv) throws Exception {
		File file = Files.writeString(folder.resolve(name), csv).toFile();
		// loadInventory runs on the FX thread, but its outcome can show up later, so the callers
		// wait for it.
		interact(() -> controller.loadInventory(file));
	}

	private void loadAndWait(String csv) throws Exception {
		load("inventory.csv", csv);
		// The label naming the file marks the end of the load.
		WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> text("#loadedFileDisplay").equals("Loaded inventory.csv"));
	}

	@Test
	void editsReachTheItemsAndSaveWritesThem() throws Exception {
		// Clicking the first row yields an item named "Name" with quantity 1, and the focus goes
		// to its name field.
		clickOn(rows().get(0));
		assertEquals(List.of("Name"), names());
		assertEquals("1", field(0, 1).getText());
		assertSame(field(0, 0), field(0, 0).getScene().getFocusOwner());

		interact(() -> field(0, 0).setText("Saw"));
		// A quantity of -1 is marked invalid, and the save below writes the last valid value, 1.
		interact(() -> field(0, 1).setText("-1"));
		assertTrue(field(0, 1).getStyleClass().contains("invalid"));
		File file = folder.resolve("saved.csv").toFile();
		interact(() -> controller.saveInventoryAs(file));
		assertEquals(List.of("Saw,1"), Files.readAllLines(file.toPath()));
		// Saving as a file makes it the loaded file, so the Save button below writes to the same
		// file.
		assertEquals("Loaded saved.csv", text("#loadedFileDisplay"));

		interact(() -> field(0, 1).setText("3"));
		assertFalse(field(0, 1).getStyleClass().contains("invalid"));
		clickOn("#saveBtn");
		assertEquals(List.of("Saw,3"), Files.readAllLines(file.toPath()));

		// The X button removes the item, and saving then writes an empty file.
		clickOn("X");
		assertEquals(List.of(), names());
		clickOn("#saveBtn");
		assertEquals(List.of(), Files.readAllLines(file.toPath()));
	}

	@Test
	void loadReplacesTheItemsAndRefusesAMalformedFile() throws Exception {
		loadAndWait("Saw,2\nHammer, 5\n");
		// The second load replaces the first file's items instead of adding to them.
		loadAndWait("Pliers,1\nTape,4\n");
		assertEquals(List.of("Pliers", "Tape"), names());
		assertEquals("4", field(1, 1).getText());

		// A quantity that is not a number makes the load fail with an alert.
		load("broken.csv", "Saw,2\nHammer,two\n");
		WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> lookup(".dialog-pane").tryQuery().isPresent());
		DialogPane alert = lookup(".dialog-pane").queryAs(DialogPane.class);
		assertEquals("We were unable to load the file", alert.getHeaderText());
		clickOn(alert.lookupButton(ButtonType.OK));
		// The items shown are still the ones a save writes.
		clickOn("#saveBtn");
		// The save still goes to inventory.csv with its items, so the failed load changed neither
		// the items nor the loaded file.
		assertEquals(List.of("Pliers,1", "Tape,4"), Files.readAllLines(folder.resolve("inventory.csv")));
	}

	@Test
	void searchListsTheItemsContainingTheTextLiterally() throws Exception {
		loadAndWait("Hammer,1\nSaw.blade,2\nSaw,3\n");
		ProgressBar bar = lookup("#progress").query();
		AtomicBoolean offFxThread = new AtomicBoolean();
		// Becomes true if the progress bar's visibility ever changes off the FX thread, and the
		// assertion below requires that it never does.
		bar.visibleProperty().addListener((property, was, is) -> offFxThread.compareAndSet(false, !Platform.isFxApplicationThread()));
		// "." must match only the name containing a dot, so the search text is not treated as a
		// pattern.
		clickOn(".text-field").write(".");
		WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> names().equals(List.of("Saw.blade")) && !bar.isVisible());
		assertFalse(offFxThread.get());
	}

	@Test
	void sortOrdersTheRowsByName() throws Exception {
		loadAndWait("pliers,1\nhammer,1\nsaw,1\n");
		clickOn("#sortBtn");
		assertEquals(List.of("hammer", "pliers", "saw"), names());
	}

	@Test
	void loanAndReturnMoveUnitsBetweenQuantityAndLoaned() throws Exception {
		loadAndWait("Saw,2\n");
		clickOn(field(0, 0));
		// Return with nothing on loan does nothing, and the third Loan finds no stock, which
		// leaves 0 in stock and 2 on loan.
		clickOn("Return").clickOn("Loan").clickOn("Loan").clickOn("Loan");
		assertEquals("Name: Saw", text("#itemName"));
		assertEquals("Quantity: 0", text("#itemQuantity"));
		assertEquals("Loaned: 2", text("#itemLoaned"));
		// The row's quantity field follows the item's quantity.
		assertEquals("0", field(0, 1).getText());

		clickOn("Return");
		assertEquals("Quantity: 1", text("#itemQuantity"));
		assertEquals("Loaned: 1", text("#itemLoaned"));
		assertEquals("1", field(0, 1).getText());
	}
}
