package views;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

/**
 * A pane holding the one node a tool offers for the dashboard.
 */
public class Widget extends StackPane {

	public Widget(Node content) {
		super(content);
	}
}
