package application;

import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Holds the primary stage, on which every screen of the application is shown.
 */
public class WindowManager {

	private final Stage primaryStage;

	public WindowManager(Stage primaryStage) {
		this.primaryStage = primaryStage;
	}

	public Stage getPrimaryStage() {
		return primaryStage;
	}

	public void setScene(Scene scene) {
		primaryStage.setScene(scene);
	}

	public void setTitle(String title) {
		primaryStage.setTitle(title);
	}
}
