package models;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * The items of an inventory, in the order they were added.
 */
public class Inventory {

	private final List<Item> inventoryList = new ArrayList<>();

	public List<Item> getInventoryList() {
		return inventoryList;
	}

	public void addItem(Item item) {
		inventoryList.add(item);
	}

	public void removeItem(Item item) {
		inventoryList.remove(item);
	}

	public void clear() {
		inventoryList.clear();
	}

	/**
	 * An item with the units in stock (quantity) and the units on loan (loaned).
	 */
	public class Item {

		private final StringProperty name;
		private final IntegerProperty quantity;
		private final IntegerProperty loaned = new SimpleIntegerProperty(0);

		public Item(String name, int quantity) {
			this.name = new SimpleStringProperty(name);
			this.quantity = new SimpleIntegerProperty(quantity);
		}

		public String getName() {
			return name.get();
		}

		public void setName(String name) {
			this.name.set(name);
		}

		public int getQuantity() {
			return quantity.get();
		}

		public void setQuantity(int quantity) {
			this.quantity.set(quantity);
		}

		public StringProperty nameProperty() {
			return name;
		}

		public IntegerProperty quantityProperty() {
			return quantity;
		}

		public IntegerProperty loanedProperty() {
			return loaned;
		}

		/**
		 * Moves one unit from the quantity to the loaned units, if one is in stock.
		 */
		public void loanItem() {
			if (quantity.get() > 0) {
				quantity.set(quantity.get() - 1);
				loaned.set(loaned.get() + 1);
			}
		}

		/**
		 * Moves one loaned unit back to the quantity, if one is on loan.
		 */
		public void returnItem() {
			if (loaned.get() > 0) {
				loaned.set(loaned.get() - 1);
				quantity.set(quantity.get() + 1);
			}
		}

		@Override
		public String toString() {
			return getName();
		}
	}
}
