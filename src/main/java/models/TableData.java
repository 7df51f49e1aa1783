package models;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A 2D array supporting add/remove rows/columns, access/modify elements and convert to List.
 */
public class TableData<T> {

	List<List<T>> table;
	List<String> rowHeaders;
	List<String> columnHeaders;

	private int rows;
	private int columns;

	public TableData() {
		table = new ArrayList<List<T>>();
		rowHeaders = new ArrayList<String>();
		columnHeaders = new ArrayList<String>();
	}

	/**
	 * Resize table.
	 * 
	 * @param row
	 *            The number of rows in the final table.
	 * @param col
	 *            The number of columns in the final table.
	 */
	public void resize(int row, int col) {

		// Rows change before columns so that added columns pad every row. Both grow or shrink at
		// the end, with null cells and headers.
		while (rows != row) {

			if (rows > row) {
				removeRow(rows - 1);
			} else {
				addRow();
			}
		}

		while (columns != col) {

			if (columns > col) {
				removeColumn(columns - 1);
			} else {
				addColumn();
			}
		}
	}

	/**
	 * Populate the elements in rectangle of the table (including the start but not the end point) with template.
	 * 
	 * @param startRow
	 *            Inclusive.
	 * @param startCol
	 *            Inclusive.
	 * @param endRow
	 *            Exclusive.
	 * @param endCol
	 *            Exclusive.
	 * @param template
	 *            Template of class T.
	 * @throws InvalidTemplateException
	 *             If the template cannot be copied.
	 */
	@SuppressWarnings("unchecked")
	public void populate(int startRow, int startCol, int endRow, int endCol, T template) throws InvalidTemplateException {

		for (int i = startRow; i < endRow; i++) {

			int j = startCol;
			while (j < endCol) {

				try {

					T clone;
					// Boolean and Integer are immutable, so their cells share the template's value.
					if (template instanceof Boolean || template instanceof Integer) {
						clone = template;
					} else {

						// Other types need a public no-argument constructor. Only public fields
						// are copied, and their values are shared, not cloned.
						clone = (T) template.getClass().newInstance();

						for (Field f : template.getClass().getFields()) {
							f.set(clone, template.getClass().getField(f.getName()).get(template));
						}
					}

					// The region must lie inside the current size; populate never grows the table.
					getRow(i).set(j, clone);

				} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
						| NoSuchFieldException | SecurityException ex) {
					throw new InvalidTemplateException(ex);
				}

				j++;
			}
		}
	}

	/**
	 * Populate the table (with the given number of rows and columns) with template.
	 * 
	 * @param row
	 *            Number of rows.
	 * @param col
	 *            Number of columns.
	 * @param template
	 *            Template of class T.
	 * @throws InvalidTemplateException
	 *             If the template cannot be copied.
	 */
	public void populate(int row, int col, T template) throws InvalidTemplateException {

		// Grow the table first so it is at least row by col.
		resize(Math.max(rows, row), Math.max(columns, col));
		populate(0, 0, row, col, template);
	}

	public List<T> getRow(int idx) {

		return table.get(idx);
	}

	public List<T> getColumn(int idx) {

		// A copy: changing it does not change the table.
		List<T> col = new ArrayList<>();

		for (List<T> row : table) {
			col.add(row.get(idx));
		}

		return col;
	}

	public void addRow() {
		List<T> e = new ArrayList<T>();
		for (int i = 0; i < columns; i++) {
			e.add(null);
		}
		addRow(rows, e, null);
	}

	public void addRow(String rowHeader) {
		addRow(rows, rowHeader);
	}

	public void addRow(int idx, String rowHeader) {
		List<T> e = new ArrayList<T>();
		for (int i = 0; i < columns; i++) {
			e.add(null);
		}
		addRow(idx, e, rowHeader);
	}

	public void addRow(List<T> e) {
		addRow(rows, e, null);
	}

	public void addRow(int idx, List<T> e) {
		addRow(idx, e, null);
	}

	public void addRow(int idx, List<T> e, String rowHeader) {
		// e is stored as given and should hold one element per column.
		table.add(idx, e);
		rowHeaders.add(idx, rowHeader);
		rows++;
	}

	public void addColumn() {
		List<T> e = new ArrayList<T>();
		for (int i = 0; i < rows; i++) {
			e.add(null);
		}
		addColumn(columns, e, null);
	}

	public void addColumn(String columnHeader) {
		addColumn(columns, columnHeader);
	}

	public void addColumn(int idx, String columnHeader) {
		List<T> e = new ArrayList<T>();
		for (int i = 0; i < rows; i++) {
			e.add(null);
		}
		addColumn(idx, e, columnHeader);
	}

	public void addColumn(List<T> e) {
		addColumn(columns, e, null);
	}

	public void addColumn(int idx, List<T> e) {
		addColumn(idx, e, null);
	}

	public void addColumn(int idx, List<T> e, String columnHeader) {
		for (int row = 0; row < rows; row++) {
			// e supplies one element per row, in row order.
			getRow(row).add(idx, e.get(row));
		}

		columnHeaders.add(idx, columnHeader);

		columns++;
	}

	public void removeRow(int idx) {
		table.remove(idx);
		rowHeaders.remove(idx);
		// The counts are kept apart from the list sizes, so every add and remove must update them.
		rows--;
	}

	public void removeColumn(int idx) {

		for (int row = 0; row < rows; row++) {
			getRow(row).remove(idx);
		}

		columnHeaders.remove(idx);
		columns--;
	}

	public void setRow(int idx, List<T> e) {
		table.set(idx, e);
	}

	public void setColumn(int idx, List<T> e) {
		for (int row = 0; row < table.size(); row++) {
			getRow(row).set(idx, e.get(row));
		}
	}

	public T getElement(int row, int col) {
		return getRow(row).get(col);
	}

	public void setElement(int row, int col, T e) {
		getRow(row).set(col, e);
	}

	public int getRows() {
		return rows;
	}

	public int getColumns() {
		return columns;
	}

	public List<String> getRowHeaders() {
		// Read-only views that still reflect later changes.
		return Collections.unmodifiableList(rowHeaders);
	}

	public List<String> getColumnHeaders() {
		return Collections.unmodifiableList(columnHeaders);
	}

	/**
	 * Append the list of row headers to the current row headers.
	 * 
	 * @param headers
	 *            Headers of the rows to append.
	 */
	public void addRowHeaders(List<String> headers) {

		for (String header : headers) {
			// Each header appends a new row of nulls.
			addRow(header);
		}
	}

	/**
	 * Append the list of column headers to the current column headers.
	 * 
	 * @param headers
	 *            Headers of the columns to append.
	 */
	public void addColumnHeaders(List<String> headers) {

		for (String header : headers) {
			addColumn(header);
		}
	}

	public void setRowHeaders(List<String> headers) {
		// Resizing first adds or drops headers on the old list. The new list is then stored
		// itself, so later row changes edit it.
		resize(headers.size(), columns);
		rowHeaders = headers;
	}

	public void setColumnHeaders(List<String> headers) {
		resize(rows, headers.size());
		columnHeaders = headers;
	}

	public void setRowHeader(int idx, String rowHeader) {
		rowHeaders.set(idx, rowHeader);
	}

	public void setColumnHeader(int idx, String columnHeader) {
		columnHeaders.set(idx, columnHeader);
	}

	/**
	 * Convert the TableData to List.
	 * 
	 * @return A list representation of TableData.
	 */
	public List<List<Object>> asList() {

		List<List<Object>> list = new ArrayList<List<Object>>();

		// Example: a 2x2 table gives 3x3. The top-left cell is empty, the rest of row 0 holds the
		// column headers, and each later row starts with its header.
		List<Object> colHeader = new ArrayList<Object>(columnHeaders);
		colHeader.add(0, "");
		list.add(colHeader);

		for (int i = 0; i < table.size(); i++) {
			List<Object> newRow = new ArrayList<Object>(table.get(i));
			newRow.add(0, rowHeaders.get(i));
			list.add(newRow);
		}

		return list;
	}
}
