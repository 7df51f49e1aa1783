/*
 * Tests TableData, a grid with row and column headers: resizing, filling from a template,
 * inserting and removing rows and columns at an index, and converting to a list with the headers.
 */
package models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TableDataTest {

	/**
	 * Mutable public fields let the test check populate's copies field by field and by identity.
	 */
	public static class Cell {
		public int value;
		public String label;
	}

	@Test
	void resizeGrowsAndShrinksAtTheEnd() {
		TableData<String> table = new TableData<>();
		table.resize(3, 2);
		assertEquals(3, table.getRows());
		assertEquals(2, table.getColumns());
		assertNull(table.getElement(2, 1));
		assertEquals(Arrays.asList(null, null), table.getColumnHeaders());

		table.setElement(0, 0, "kept");
		// Shrinking to 1 by 1 keeps the top-left element and drops the rest.
		table.resize(1, 1);
		assertEquals(List.of(List.of("kept")), List.of(table.getRow(0)));
		assertEquals(1, table.getColumn(0).size());
	}

	@Test
	void populateGrowsTheTableAndCopiesTheTemplate() throws InvalidTemplateException {
		Cell template = new Cell();
		template.value = 7;
		template.label = "seven";
		TableData<Cell> cells = new TableData<>();
		cells.populate(2, 3, template);
		assertEquals(2, cells.getRows());
		assertEquals(3, cells.getColumns());
		assertEquals(7, cells.getElement(1, 2).value);
		assertEquals("seven", cells.getElement(1, 2).label);
		// Each cell gets its own copy of the template, not the template itself.
		assertNotSame(cells.getElement(0, 0), cells.getElement(1, 2));

		TableData<Integer> numbers = new TableData<>();
		numbers.resize(3, 3);
		// On a larger table, populate fills only the top-left 2 by 2 area and keeps the size, so
		// row 1 ends in null.
		numbers.populate(2, 2, 5);
		assertEquals(3, numbers.getRows());
		assertEquals(Arrays.asList(5, 5, null), numbers.getRow(1));
	}

	@Test
	void rowsAndColumnsAreAddedAndRemovedAtAnIndexWithTheirHeaders() {
		TableData<String> table = new TableData<>();
		table.addRowHeaders(List.of("r1", "r2"));
		table.addColumnHeaders(List.of("c1", "c2"));
		// Inserting at row 1 with the header "new" moves r2 down; the column added at 0 then puts
		// "y" in front of "a" and "b".
		table.addRow(1, new ArrayList<>(List.of("a", "b")), "new");
		table.addColumn(0, List.of("x", "y", "z"), "first");
		assertEquals(List.of("r1", "new", "r2"), table.getRowHeaders());
		assertEquals(List.of("first", "c1", "c2"), table.getColumnHeaders());
		assertEquals(Arrays.asList("y", "a", "b"), table.getRow(1));

		table.removeRow(0);
		// Once row 0 is gone, column 1 holds c1, so c1 and its values are the ones removed.
		table.removeColumn(1);
		assertEquals(List.of("new", "r2"), table.getRowHeaders());
		assertEquals(List.of("first", "c2"), table.getColumnHeaders());
		assertEquals(Arrays.asList("y", "b"), table.getRow(0));
	}

	@Test
	void setRowHeadersResizesAndAsListAddsTheHeaders() {
		TableData<String> table = new TableData<>();
		table.addColumnHeaders(List.of("c1", "c2"));
		table.setRowHeaders(new ArrayList<>(List.of("r1", "r2")));
		assertEquals(2, table.getRows());
		table.setColumn(1, List.of("a", "b"));

		// asList starts with the column headers after an empty corner cell, and puts each row's
		// header before its values.
		assertEquals(List.of(
				Arrays.asList("", "c1", "c2"),
				Arrays.asList("r1", null, "a"),
				Arrays.asList("r2", null, "b")), table.asList());
	}
}
