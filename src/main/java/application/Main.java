package application;

import controllers.AuthenticationController;
import controllers.core.ToolManager;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class Main extends Application {

	private static Main application;

	private WindowManager windowManager;
	private ToolManager toolManager;
	private AuthenticationController authenticator;
	private ResourceBundle display;
	private Locale locale;
	// True once the user has signed in or continued without it, until logout.
	private boolean pastSignIn = false;

	public static Main getApplication() {
		return application;
	}

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage primaryStage) {
		application = this;
		windowManager = new WindowManager(primaryStage);
		// The inventory tool's timers and the token refresh keep threads alive, so closing ends the program.
		primaryStage.setOnCloseRequest(event -> System.exit(0));
		toolManager = new ToolManager();
		locale = Locale.ENGLISH;
		loadApplication();
	}

	/**
	 * Loads the display strings for the current locale and shows the screen the user is at.
	 */
	public void loadApplication() {
		display = ResourceBundle.getBundle("display", locale,
				ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
		if (pastSignIn)
			showDashboard();
		else
			showAuthentication();
		windowManager.getPrimaryStage().show();
	}

	/**
	 * Loads views/VIEW.fxml with the display strings and the stylesheet; null when it fails.
	 */
	public Scene loadScene(FXMLLoader loader, String view) {
		loader.setLocation(Main.class.getResource("/views/" + view + ".fxml"));
		loader.setResources(display);
		try {
			Scene scene = new Scene(loader.load());
			scene.getStylesheets().add(Main.class.getResource("/application.css").toExternalForm());
			return scene;
		} catch (IOException ex) {
			logException(ex);
			return null;
		}
	}

	private void showAuthentication() {
		FXMLLoader loader = new FXMLLoader();
		windowManager.setScene(loadScene(loader, "Authentication"));
		windowManager.setTitle(display.getString("title"));
		authenticator = loader.getController();
	}

	public void showDashboard() {
		pastSignIn = true;
		windowManager.setScene(loadScene(new FXMLLoader(), "Dashboard"));
		windowManager.setTitle(display.getString("title"));
	}

	/**
	 * Shows the task's progress and runs it; the dashboard follows when it succeeds.
	 */
	public void login(Task<Void> task) {
		ProgressIndicator indicator = new ProgressIndicator();
		indicator.progressProperty().bind(task.progressProperty());
		Label message = new Label();
		message.textProperty().bind(task.messageProperty());
		VBox box = new VBox(20, indicator, message);
		box.setAlignment(Pos.CENTER);
		Scene current = windowManager.getPrimaryStage().getScene();
		windowManager.setScene(new Scene(box, current.getWidth(), current.getHeight()));

		task.setOnSucceeded(event -> showDashboard());
		task.setOnCancelled(event -> windowManager.setScene(current));
		task.setOnFailed(event -> windowManager.setScene(current));
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}

	public void continueWithoutLogin() {
		showDashboard();
	}

	public void logout() {
		pastSignIn = false;
		authenticator.stopTokenRefresh();
		showAuthentication();
	}

	public AuthenticationController getAuthenticator() {
		return authenticator;
	}

	public ToolManager getToolManager() {
		return toolManager;
	}

	public WindowManager getWindowManager() {
		return windowManager;
	}

	public ResourceBundle getDisplay() {
		return display;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Appends the time and the stack trace to the log file.
	 */
	public static void logException(Exception ex) {
		try (PrintWriter out = new PrintWriter(new FileWriter("error.log", true))) {
			out.println(LocalDateTime.now());
			ex.printStackTrace(out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
