/*
 * JavaFX controller for an inventory screen that shows every item of an Inventory model as an
 * editable row, filters the rows through a delayed search, and manages loans for the selected row
 * in a side pane. Edits in a row go straight into its Item, and loans and returns go through the
 * selected Item and then refresh that row's quantity field. CSV files are read on a background
 * task and written synchronously, and the last file used is remembered for plain Save. The time
 * spent in the tool is appended in minutes to the tool's data file when it quits, and getWidget
 * charts those numbers.
 */
package controllers;

import application.Main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;

import models.Inventory;
import models.Inventory.Item;

import views.Widget;

/**
 * Extends ToolController, which supplies getTool().getData() for the usage file and the base
 * quitTool that this class calls last.
 */
public class Tool_Manage_InventoryController extends ToolController {
    
    @FXML private Button backBtn;
    @FXML private Button logoutBtn;
    @FXML private VBox inventoryListWrapper;
    /**
     * Holds one HBox per item, each built by createItem with the name TextField at child index 0
     * and the quantity TextField at index 1; sortInventory, loanItem and returnItem depend on
     * those positions.
     */
    private VBox inventoryList;
    @FXML private Inventory inventory;
    
    @FXML private Button loadBtn;
    @FXML private Button saveBtn;
    @FXML private Button saveAsBtn;
    @FXML private Button sortBtn;
    
    /**
     * Stays null until a file is loaded or saved with Save As; saveInventory checks it to decide
     * whether to ask for a file.
     */
    private File loadedFile = null;
    @FXML private Label loadedFileDisplay;
    
    private TextField searchBar;
    
    @FXML TitledPane manageLoansPane;
    @FXML ProgressBar progress;
    @FXML Label leftStatus;
    @FXML Label rightStatus;
    
    /**
     * Set together with selectedItemHBox when a row is clicked, so the loan buttons can change the
     * Item and then refresh the quantity field in the same row.
     */
    Item selectedItem;
    HBox selectedItemHBox;
    @FXML Label itemName;
    @FXML Label itemQuantity;
    @FXML Label itemLoaned;
    
    /**
     * Replaced on every keystroke in the search bar, so cancelling it drops the search still
     * waiting to run.
     */
    private Timer searchBarTimer = new Timer();
    /**
     * startTime is taken in initialize and endTime in quitTool, both in nanoseconds, to log the
     * session length.
     */
    private long startTime, endTime;
    
    public Tool_Manage_InventoryController() {
        inventory = new Inventory();
    }
    
    @FXML
    public void initialize() {
        startTime = System.nanoTime();
        
        // Initialize list display
        initInventoryListDisplay();
        
        // Initialize loan menu
        initLoanMenu();
    }
    
    /**
     * Builds the wrapper's children in this order: search bar, column headers, the item list, then
     * the add row, which therefore always sits below the items; inventoryList must exist before
     * the search listener can fire.
     */
    public void initInventoryListDisplay() {
        inventoryListWrapper.setSpacing(10);
        inventoryListWrapper.setCache(true);
        
        // Add search bar
        searchBar = new TextField();
        searchBar.setPromptText("Type to search...");
        searchBar.setFont(Font.font(20));
        
        // Set up the progress bar
        progress.setStyle("-fx-accent: red");
        progress.setVisible(false);
        // Delays each search by 500 ms. Typing "a" then "b" quickly schedules a search for "a",
        // then cancels that timer and schedules one for "ab", so only the last text is searched.
        searchBar.textProperty().addListener((observableValue, oldValue, newValue) -> {
            TimerTask searchTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread, so each change to the nodes is posted with
                    // runLater; the posted actions run in order, so the clear comes before the
                    // adds and the progress bar is hidden last.
                    Platform.runLater(() -> inventoryList.getChildren().clear());
                    for (Item item : inventory.getInventoryList()) {
                        // Pattern.quote makes the typed text match literally, so "." or "(" only
                        // match themselves, and the ".*" on both sides turns it into a substring
                        // test on item.toString().
                        String regex = ".*" + Pattern.quote(String.valueOf(newValue)) + ".*";
                        if (item.toString().matches(regex)) {
                            Platform.runLater(() -> inventoryList.getChildren().add(createItem(item)));
                        }
                    }
                    Platform.runLater(() -> progress.setVisible(false));
                }
            };
            searchBarTimer.cancel();
            searchBarTimer = new Timer();
            searchBarTimer.schedule(searchTask, 500);
            // A progress of -1 makes the bar indeterminate; it stays visible until the search task
            // hides it.
            progress.setProgress(-1);
            progress.setVisible(true);
        });
        
        
        Label itemHeader = new Label("Item");
        itemHeader.setFont(Font.font(24));
        itemHeader.setPadding(new Insets(10));
        itemHeader.setPrefWidth(500);
        
        Label quantityHeader = new Label("Quantity");
        quantityHeader.setFont(Font.font(24));
        quantityHeader.setPadding(new Insets(10));
        quantityHeader.setPrefWidth(500);
        
        HBox header = new HBox(10, itemHeader, quantityHeader);
        
        inventoryList = new VBox(10);
        inventoryList.setCache(true);
        
        inventoryListWrapper.getChildren().add(searchBar);
        inventoryListWrapper.getChildren().add(header);
        inventoryListWrapper.getChildren().add(inventoryList);
        
        // These disabled fields form a fake row whose click handler adds an item, so it works as
        // an add button styled like the rows.
        TextField name = new TextField("Name");
        name.setPadding(new Insets(10));
        name.setPrefWidth(500);
        name.setFont(Font.font(24));
        name.setDisable(true);
        name.setBackground(null);
        
        TextField quantity = new TextField("Quantity");
        quantity.setPrefWidth(500);
        quantity.setPadding(new Insets(10));
        quantity.setFont(Font.font(24));
        quantity.setDisable(true);
        quantity.setBackground(null);
        
        HBox hbox = new HBox(10, name, quantity);
        hbox.getStyleClass().add("listItem");
        inventoryListWrapper.getChildren().addAll(hbox);
        
        // Adds a new Item named "Name" with quantity 1 to the model, appends its row after the
        // existing ones, and focuses its name field so it can be typed over.
        hbox.setOnMouseClicked(e -> {
            // Add inventory entry
            Inventory.Item item = inventory.new Item("Name", 1);
            inventory.addItem(item);
            HBox itemBox = createItem(item);
            inventoryList.getChildren().add(inventoryList.getChildren().size(), itemBox);
            itemBox.getChildren().get(0).requestFocus();
        });
        
        initInventoryList();
    }
    
    /**
     * Can run off the FX thread (the load task calls it), so the rows are built here but the clear
     * and addAll are both posted with runLater, in that order.
     */
    public void initInventoryList() {
        Platform.runLater(() -> inventoryList.getChildren().clear());
        
        List<Node> list = new ArrayList<>();
        for (Item item : inventory.getInventoryList()) {
            HBox itemBox = createItem(item);
            list.add(itemBox);
        }
        
        // Update list
        Platform.runLater(() -> inventoryList.getChildren().addAll(list));
    }
    
    /**
     * Builds the row for one item; its fields write straight into the Item, so the model always
     * matches what is on screen.
     */
    public HBox createItem(Item item) {
        HBox hbox = new HBox(10);
        TextField name = new TextField(item.getName());
        name.setPadding(new Insets(10));
        name.setPrefWidth(500);
        name.setFont(Font.font(24));
        name.setBackground(null);
        
        name.textProperty().addListener((observableValue, oldValue, newValue) -> {
           item.setName(name.getText());
        });
        
        TextField quantity = new TextField(String.valueOf(item.getQuantity()));
        quantity.setPrefWidth(500);
        quantity.setPadding(new Insets(10));
        quantity.setFont(Font.font(24));
        quantity.setBackground(null);
        
        // "12" sets the quantity and drops the "invalid" style; "-3", "abc" or an empty field
        // leaves the Item's quantity unchanged and adds "invalid" once, since the contains check
        // stops duplicates.
        quantity.textProperty().addListener((observableValue, oldValue, newValue) -> {
            try {
                int qty = Integer.parseInt(newValue);
                if (qty < 0) throw new Exception();
                item.setQuantity(qty);
                
                // Success; now remove failed style class
                if (quantity.getStyleClass().contains("invalid")) {
                    quantity.getStyleClass().remove("invalid");
                }
            }
            catch (Exception ex) {
                if (!quantity.getStyleClass().contains("invalid")) {
                    quantity.getStyleClass().add("invalid");
                }
            }
        });
        
        Hyperlink remove = new Hyperlink("X");
        remove.setTextFill(Color.rgb(237, 60, 16));
        remove.setFont(Font.font(24));
        // Removes the item from both model and list, then clears the selection, blanks the loan
        // labels and collapses and disables the loan pane.
        remove.setOnAction(e -> {
            inventory.removeItem(item);
            inventoryList.getChildren().remove(hbox);
            
            // Clear the item in the loan selection box
            selectedItem = null;
            initLoanItem();
            initLoanMenu();
        });
        
        hbox.getChildren().addAll(name, quantity, remove);
        
        // Clicking a row selects its item, opens the loan pane and binds the loan labels to that
        // item.
        hbox.setOnMouseClicked(e -> {
            selectedItem = item;
            selectedItemHBox = hbox;
            
            manageLoansPane.setExpanded(true);
            initLoanItem();
        });
        // The same handler is set on both fields, so a click inside either field selects the row
        // as well.
        name.setOnMouseClicked(hbox.getOnMouseClicked());
        quantity.setOnMouseClicked(hbox.getOnMouseClicked());
        
        hbox.getStyleClass().add("listItem");
        
        return hbox;
    }
    
    /**
     * Collapses and disables the loan pane; it is enabled again only by initLoanItem.
     */
    public void initLoanMenu() {
        manageLoansPane.setExpanded(false);
        manageLoansPane.setDisable(true);
    }
    
    /**
     * With a selection, each label is bound to the item's property, so it updates live as the item
     * changes. Without one, the labels are unbound first because JavaFX throws when setText is
     * called on a bound property.
     */
    public void initLoanItem() {
        manageLoansPane.setDisable(false);
        if (selectedItem != null) {
            itemName.textProperty().bind(new SimpleStringProperty("Name: ").concat(selectedItem.nameProperty()));
            itemQuantity.textProperty().bind(new SimpleStringProperty("Quantity: ").concat(selectedItem.quantityProperty()));
            itemLoaned.textProperty().bind(new SimpleStringProperty("Loaned: ").concat(selectedItem.loanedProperty()));
        }
        else {
            itemName.textProperty().unbind();
            itemQuantity.textProperty().unbind();
            itemLoaned.textProperty().unbind();
            itemName.setText("Name: ");
            itemQuantity.setText("Quantity: ");
            itemLoaned.setText("Loaned: ");
        }
    }
    
    /**
     * Needs a selected item; the loan pane stays disabled until one is chosen. Setting the
     * quantity field's text also fires its listener, which calls setQuantity with the value just
     * read.
     */
    @FXML public void loanItem() {
        selectedItem.loanItem();
        
        // Get the quantity box from the inventoryList and update it
        ((TextField)selectedItemHBox.getChildren().get(1)).setText(String.valueOf(selectedItem.getQuantity()));
    }
    
    @FXML public void returnItem() {
        selectedItem.returnItem();
        
        // Get the quantity box from the inventoryList and update it
        ((TextField)selectedItemHBox.getChildren().get(1)).setText(String.valueOf(selectedItem.getQuantity()));
    }
    
    /**
     * The chooser shows only CSV files; if the dialog is cancelled it returns null and nothing is
     * loaded.
     */
    @FXML public void loadInventory() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open an inventory file...");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("CSV Files", "*.csv")
        );
        File selectedFile = fileChooser.showOpenDialog(Main.getApplication().getWindowManager().getPrimaryStage());
        
        if (selectedFile != null) {
            loadInventory(selectedFile);
        }
    }
    
    /**
     * Reads the file on a new thread through a Task; the progress bar and the left status label
     * follow the task while it runs.
     */
    void loadInventory(File selectedFile) {
        Task<Void> task = new Task<Void>() {
            @Override
            public Void call() {
                Scanner in = null;
                try {
                    in = new Scanner(new BufferedReader(new FileReader(selectedFile)));
                    in.useDelimiter(",+|\\n+");
                    
                    // Each line holds name,quantity pairs. A name with no quantity after it
                    // throws NoSuchElementException, and a non-integer quantity throws
                    // NumberFormatException. Both lead to the format alert, and the inventory
                    // keeps its items, as they are replaced only once the whole file is read.
                    // The counter i counts the items across the file.
                    List<Item> items = new ArrayList<>();
                    int i = 0;
                    while (in.hasNextLine()) {
                        String line = in.nextLine();
                        StringTokenizer tok = new StringTokenizer(line, ",");
                        while (tok.hasMoreTokens()) {
                            String name = tok.nextToken().trim();
                            int quantity = Integer.parseInt(tok.nextToken().trim());
                            items.add(inventory.new Item(name, quantity));
                            // i counts from zero, so the first item shows "Loading 0...".
                            updateMessage(String.format("Loading %d...", i));
                            i++;
                        }
                    }
                    
                    // Remove current inventory
                    inventory.clear();
                    items.forEach(inventory::addItem);
                    
                    // Called from the background thread; initInventoryList posts its changes to
                    // the nodes with runLater.
                    initInventoryList();
                    
                    // setLoadedFile updates a label, so it is posted to the FX thread.
                    Platform.runLater(() -> setLoadedFile(selectedFile));
                }
                catch (IOException | NoSuchElementException | NumberFormatException ex) {
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle("An error has occurred");
                        alert.setHeaderText("We were unable to load the file");
                        String content = "The selected file may be corrupted or of the wrong format.";
                        alert.setContentText(content);
                        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                        alert.showAndWait();
                    });
                }
                catch (Exception ex) {
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle("An error has occurred");
                        alert.setHeaderText("An unexpected error has occurred.");
                        String content = "The details of an incident has been saved in a log file. Please contact the developer with the message";
                        alert.setContentText(content);
                        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
                        alert.showAndWait();
                        Main.logException(ex);
                    });
                }
                finally {
                    if (in != null) {
                        in.close();
                    }
                }
                return null;
            }
        };
        progress.setProgress(-1);
        progress.setVisible(true);
        // call catches every Exception and returns null, so failed loads also end in SUCCEEDED,
        // and this listener then unbinds the status and hides the bar.
        leftStatus.textProperty().bind(task.messageProperty());
        
        task.stateProperty().addListener((observable, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                leftStatus.textProperty().unbind();
                progress.setVisible(false);
                leftStatus.setText(null);
            }
        });

        Thread t = new Thread(task);
        t.start();
    }
    
    /**
     * Overwrites the file, since the FileWriter is not in append mode, with one "name,quantity"
     * line per item in model order, e.g. "Hammer,3"; loan counts are not written.
     */
    private void saveInventoryToFile(File file) {
        PrintWriter out = null;
        
        try {
            out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            for (Item i : inventory.getInventoryList()) {
                out.println(i.getName() + "," + i.getQuantity());
            }
        }
        catch (IOException ex) {
            // Called from button handlers on the FX thread, so the alert is shown directly.
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error has occurred");
            alert.setHeaderText("We were unable to save your file");
            String content = "Please try again.";
            alert.setContentText(content);
            alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            
            alert.showAndWait();
        }
        finally {
            if (out != null) {
                out.close();
            }
        }
    }
    
    /**
     * With no file loaded yet, Save acts like Save As and shows the dialog.
     */
    @FXML public void saveInventory() {
        if (loadedFile == null) {
            saveInventoryAs();
        }
        else {
            saveInventoryToFile(loadedFile);
        }
    }
    
    @FXML public void saveInventoryAs() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialFileName("*.csv");
        fileChooser.setTitle("Save as an inventory file...");
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("CSV Files", "*.csv")
        );
        File selectedFile = fileChooser.showSaveDialog(Main.getApplication().getWindowManager().getPrimaryStage());
        if (selectedFile != null) {
            saveInventoryAs(selectedFile);
        }
    }
    
    /**
     * After writing, the chosen file becomes the loaded file, so later Saves go to it without a
     * dialog.
     */
    void saveInventoryAs(File selectedFile) {
        saveInventoryToFile(selectedFile);
        
        setLoadedFile(selectedFile);
    }
    
    private void setLoadedFile(File file) {
        loadedFile = file;
        loadedFileDisplay.setText("Loaded " + file.getName());
    }
    
    /**
     * Sorts only the rows on screen, by the text of each name field using String.compareTo, which
     * is case-sensitive, so "Saw" comes before "hammer"; the model order, and so the saved order,
     * is unchanged. The sorted copy is put back with clear and addAll.
     */
    @FXML public void sortInventory() {
        try {
            // Use a clone
            ArrayList<Node> clone = new ArrayList<>(inventoryList.getChildren());

            clone.sort((a, b) -> ((TextField) ((HBox) a).getChildren().get(0)).getText().compareTo(((TextField) ((HBox) b).getChildren().get(0)).getText()));

            inventoryList.getChildren().clear();
            inventoryList.getChildren().addAll(clone);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Reads the usage file as whitespace-separated integers and plots each as point (index + 1,
     * value). Data " 3 0 12" gives (1,3), (2,0) and (3,12). On a read or parse error it logs the
     * exception and returns null.
     */
    @Override
    public Widget getWidget() {
        // Load file
        File data = super.getTool().getData();
        Scanner scanner = null;
        
        try {
            scanner = new Scanner(new BufferedReader(new FileReader(data)));
            
            // Parse values
            List<Integer> values = new ArrayList<>();
            
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                StringTokenizer tok = new StringTokenizer(line);
                while (tok.hasMoreTokens()) {
                    values.add(Integer.parseInt(tok.nextToken().trim()));
                }
            }
            
            // Construct line chart
            final NumberAxis xAxis = new NumberAxis();
            final NumberAxis yAxis = new NumberAxis();
            xAxis.setLabel("Number of launches");
            LineChart<Number, Number> lineChart = new LineChart<>(xAxis, yAxis);
            lineChart.setTitle("Inventory Manager Usage");
            
            XYChart.Series series = new XYChart.Series();
            series.setName("Time spent in tool (min)");
            
            for (int i = 0; i < values.size(); i++) {
                series.getData().add(new XYChart.Data((i + 1), values.get(i)));
            }
            lineChart.getData().add(series);
            
            return new Widget(lineChart);
        }
        catch (IOException | NoSuchElementException | NumberFormatException ex) {
            Main.logException(ex);
        }
        finally {
            if (scanner != null) {
                scanner.close();
            }
        }
                
        return null;
    }
    
    @Override
    @FXML public void quitTool() {
        endTime = System.nanoTime();
        
        // Store data to file
        File data = super.getTool().getData();
        
        PrintWriter pr = null;
        try {
            // Opens in append mode and prints a leading space, so each session adds one more token
            // that getWidget splits on whitespace.
            pr = new PrintWriter(new BufferedWriter(new FileWriter(data, true)));
            // Nanoseconds divided by 1E9 give seconds, and by 60 give minutes, rounded. 90 seconds
            // give 1.5, which rounds to 2; a session under 30 seconds is recorded as 0.
            pr.print(" " + (int) Math.round((endTime - startTime) / 1E9 / 60)); // Convert to min
        }
        catch (IOException | NoSuchElementException | NumberFormatException ex) {
            Main.logException(ex);
        }
        finally {
            if (pr != null) {
                pr.close();
            }
        }
        // Runs after the usage time is written, whether or not writing succeeded.
        super.quitTool();
    }
    
}
