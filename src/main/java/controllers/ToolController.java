package controllers;

import application.Main;

import controllers.core.Tool;

import javafx.fxml.FXML;

import views.Widget;

/**
 * Base of every tool screen's controller; the tool manager hands it its Tool.
 */
public abstract class ToolController extends AuthenticatedController {

	private Tool tool;

	public Tool getTool() {
		return tool;
	}

	public void setTool(Tool tool) {
		this.tool = tool;
	}

	/**
	 * The widget shown for this tool on the dashboard, or null for none.
	 */
	public abstract Widget getWidget();

	@FXML
	public void quitTool() {
		Main.getApplication().showDashboard();
	}
}
