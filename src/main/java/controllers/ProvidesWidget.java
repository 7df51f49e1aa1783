/*
 * Contract for a class that hands out a Widget through exportWidget.
 */
package controllers;

import views.Widget;

public interface ProvidesWidget {

	public Widget exportWidget();
	
}
