package controllers.core;

import java.io.File;

/**
 * A tool of the tool box. Its screen is views/Tool_NAME.fxml and its controller
 * controllers.Tool_NAMEController, where NAME is its name with '_' for spaces.
 */
public class Tool {

	private static final File DATA_FOLDER = new File("data");

	private final String category;
	private final String name;

	public Tool(String category, String name) {
		this.category = category;
		this.name = name;
	}

	public String getCategory() {
		return category;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return "Tool_" + name.replace(' ', '_');
	}

	/**
	 * The file where the tool records its usage.
	 */
	public File getData() {
		DATA_FOLDER.mkdirs();
		return new File(DATA_FOLDER, getId() + ".txt");
	}
}
