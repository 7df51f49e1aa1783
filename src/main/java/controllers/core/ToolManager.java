package controllers.core;

import application.Main;

import controllers.ToolController;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;

import views.Widget;

/**
 * The registry of the tools in the tool box.
 */
public class ToolManager {

	private final List<Tool> tools = List.of(new Tool("Inventory", "Manage Inventory"));

	public List<String> getToolCategories() {
		List<String> categories = new ArrayList<>();
		for (Tool tool : tools) {
			if (!categories.contains(tool.getCategory()))
				categories.add(tool.getCategory());
		}
		return categories;
	}

	public List<String> getToolsByCategory(String category) {
		List<String> names = new ArrayList<>();
		for (Tool tool : tools) {
			if (tool.getCategory().equals(category))
				names.add(tool.getName());
		}
		return names;
	}

	/**
	 * Loads the tool's screen and hands the tool to its controller; null when it cannot be loaded.
	 */
	public Scene loadToolScene(String category, String name) {
		for (Tool tool : tools) {
			if (tool.getCategory().equals(category) && tool.getName().equals(name)) {
				FXMLLoader loader = new FXMLLoader();
				Scene scene = Main.getApplication().loadScene(loader, tool.getId());
				if (scene != null)
					((ToolController) loader.getController()).setTool(tool);
				return scene;
			}
		}
		return null;
	}

	/**
	 * Each tool's widget, from a new controller of that tool.
	 */
	public List<Widget> getWidgets() {
		List<Widget> widgets = new ArrayList<>();
		for (Tool tool : tools) {
			try {
				ToolController controller = (ToolController) Class.forName("controllers." + tool.getId() + "Controller")
						.getDeclaredConstructor().newInstance();
				controller.setTool(tool);
				widgets.add(controller.getWidget());
			} catch (ReflectiveOperationException ex) {
				Main.logException(ex);
			}
		}
		return widgets;
	}
}
