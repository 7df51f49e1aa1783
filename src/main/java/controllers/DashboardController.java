/*
 * Fills the dashboard after FXML loading: initialize sets the welcome and profile labels, then the
 * tool accordion, then the widget pane, all from the application's ToolManager. When signed in,
 * the profile comes from a GET to the profile host's /v1.0/me/ with the bearer access token;
 * otherwise a default name is taken from the display resources. Clicking a tool label loads that
 * tool's scene and swaps it into the main window. Changing the language stores the new locale,
 * closes the primary stage and reloads the whole application. Logout is inherited.
 */
package controllers;

import application.Main;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import controllers.core.ToolManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.fluent.Content;
import org.apache.http.client.fluent.Request;

import views.Widget;

public class DashboardController extends AuthenticatedController {

	@FXML private Label welcomeMessage;
	@FXML private Label profileName;
	
	/**
	 * Read when the controller is constructed, so the application must already hold its
	 * ToolManager before FXML creates this controller.
	 */
	private ToolManager toolManager =  Main.getApplication().getToolManager();
	
	@FXML private Accordion toolBox;	
	@FXML private FlowPane widgetPane;
	@FXML Button logoutBtn;

	@FXML
	public void initialize() {
		initializeUserProfile();
		initializeToolBox();
		initializeWidgets();
	}
	
	public void initializeUserProfile() {
		// Empty defaults mean that a failed profile request still sets both labels, just with no
		// name after the localized prefixes.
		String givenName = "";
		String displayName = "";
		if(Main.getApplication().getAuthenticator().isLoggedIn()) {
			Content content = null;
			try {
				// The host can be overridden with -Dprofile.host. The request runs on the thread
				// that calls initialize, so the dashboard appears only after the response or
				// error.
				content = Request.Get(System.getProperty("profile.host", "https://graph.microsoft.com") + "/v1.0/me/")
						.addHeader("Authorization", "Bearer " + Main.getApplication().getAuthenticator().getAccessToken())
						.execute()
						.returnContent();
				
			} catch ( HttpResponseException e ) {	
				// HttpResponseException, for example a 401 for a rejected token, extends
				// ClientProtocolException, which extends IOException, so these catches must stay
				// in this order.
				System.out.println("[ERROR] Could not login");
			} catch ( ClientProtocolException e ) {
				System.out.println("[ERROR] Disconnected");
				e.printStackTrace();
			} catch ( IOException e ) {
				e.printStackTrace();
			}
			System.out.println("Response: " + content);
			// content is null after any of the caught failures, which leaves the empty defaults in
			// place.
			if(content != null) {
				JsonObject json = new JsonParser().parse(content.asString()).getAsJsonObject();
				// A response lacking givenName or displayName makes get return null and throws
				// here; this method does not catch that.
				givenName = json.get("givenName").getAsString();
				displayName = json.get("displayName").getAsString();
			}
		} else {
			givenName = Main.getApplication().getDisplay().getString("defaultUsername");
			displayName = givenName;
		}
		welcomeMessage.setText(Main.getApplication().getDisplay().getString("welcome") + givenName);
		// The "\r\n" puts the display name on a second line under the localized "logged in" text.
		profileName.setText(Main.getApplication().getDisplay().getString("loggedIn") + "\r\n" + displayName);
	}
	
	
	public void initializeToolBox() {
		
		// One TitledPane per category is added to the accordion, in the order getToolCategories
		// returns them.
		for(String category : toolManager.getToolCategories()) {
			System.out.println("category: " + category);

			// List of tool buttons
			
			VBox vbox = new VBox();
			for(String name : toolManager.getToolsByCategory(category)) {

				Label label = new Label(name);
		    	label.setPrefWidth(Double.POSITIVE_INFINITY);
		    	label.setFont(Font.font(18));
		    	label.setPadding(new Insets(15.0, 30.0, 15.0, 30.0));

				System.out.println("\tname: " + name);
		    	// The handler captures this category and name; if loadToolScene returns null, the
		    	// title and scene stay as they are.
		    	label.setOnMouseClicked( event -> {
		    		
		    		Scene scene = toolManager.loadToolScene(category, name);
		    		if(scene != null) {
		    			Main.getApplication().getWindowManager().setTitle(category + " - " + name);
		    			Main.getApplication().getWindowManager().setScene(scene);
		    		}
		    		
		    	});
		    	
		    	// The style class "vboxListItem" refers to a rule expected in the scene's
		    	// stylesheet.
		    	label.getStyleClass().add("vboxListItem");
		    	vbox.getChildren().add(label);
		    	
			}
			// Zero anchors on all four sides stretch the VBox across the pane, and with the
			// labels' infinite preferred width each row fills the full width.
			AnchorPane anchorPane = new AnchorPane(vbox);
			anchorPane.setPadding(new Insets(0));
			AnchorPane.setTopAnchor(vbox, 0.0); AnchorPane.setRightAnchor(vbox, 0.0);
			AnchorPane.setBottomAnchor(vbox, 0.0); AnchorPane.setLeftAnchor(vbox, 0.0);
			
			TitledPane titledPane = new TitledPane(category, anchorPane);
			titledPane.setFont(Font.font(20));
			toolBox.getPanes().add(titledPane);
		}
		
	}
	
	public void initializeWidgets() {
		for(Widget w : toolManager.getWidgets()) {
			// Null entries from getWidgets are skipped instead of being added to the FlowPane.
			if(w != null) {
				widgetPane.getChildren().add(w);
				FlowPane.setMargin(w, new Insets(10));
			}
		}
	}
	
	/**
	 * Opens a separate application-modal window with a credits label and a link opened through
	 * HostServices.
	 */
	@FXML
	public void showAbout() {
		
		Label title = new Label("Created by Alex Sample");
		
		Label links = new Label("Links: ");
		Hyperlink github = new Hyperlink("Github");
		github.setOnAction(event -> {
			Main.getApplication().getHostServices().showDocument("https://code.example/author");
		});
		
		HBox hbox = new HBox(links, github);
		
		VBox vbox = new VBox(10);
		vbox.getChildren().addAll(title, hbox);
		vbox.setStyle("-fx-font-size: 24");
		vbox.setPadding(new Insets(10));
		Scene scene = new Scene(vbox);
		Stage stage = new Stage();
		stage.setScene(scene);
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.show();
		
	}
	
	@FXML
	public void changeDisplayLanguage() {
		
		List<String> choices = Arrays.asList("English", "简体中文");
		ChoiceDialog<String> cd = new ChoiceDialog<>(choices.get(0), choices);
		cd.setTitle(Main.getApplication().getDisplay().getString("selectDisplayLanguageTitle"));
		cd.setHeaderText(Main.getApplication().getDisplay().getString("selectDisplayLanguageHeader"));
		cd.setContentText(Main.getApplication().getDisplay().getString("selectDisplayLanguageContent"));
		cd.showAndWait();
		
		String item = cd.getResult();
		if(item == null)
			return;
		
		Locale locale = null;
		// ChoiceDialog returns only one of the listed choices, and null is returned early above,
		// so one of the two cases always sets locale.
		switch (item) {
			case "English":
				locale = new Locale("en");
				break;
			case "简体中文":
				locale = new Locale("zh");
				break;
		}
		
		// Check for change
		if(locale.equals(Main.getApplication().getLocale())) {
			// Picking the current locale changes nothing and avoids a full reload.
			return;
		}

		// The locale is set before loadApplication so the reload reads resources for the new
		// language; the old primary stage is closed first.
		Main.getApplication().setLocale(locale);
		Main.getApplication().getWindowManager().getPrimaryStage().close();
		Main.getApplication().loadApplication();		
	}
	
	
}
