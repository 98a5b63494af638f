/*
 * Lays out one report row at a time, either as delimited text or as fixed-width lines with
 * wrapping. bind attaches a RowAggregator, builds the cell list once from its columns, and fills
 * each cell according to the aggregator's mode: value text for normal rows, titles for total and
 * break rows. measureColumns or fitColumns then size the cells and write the widths back to their
 * fields. appendLine or writeRows then produce the output, and later binds reuse the same cell
 * list.
 */
package com.garvalio.report;

import android.text.TextUtils;

import com.garvalio.common.FontScale;
import com.garvalio.common.SailUtils;
import com.garvalio.common.SpanMeasure;
import com.garvalio.common.TextWrapper;
import com.garvalio.views.RowAggregator;

import java.util.ArrayList;
import java.util.List;

public class ReportLayout
{
	private RowAggregator.AggregateMode mode;
	private RowAggregator view;

	/**
	 * Pairs a column with two texts and a width: text is used by total and break rows, and the
	 * wrapped cell is used by normal rows.
	 */
	private class LayoutCell
	{
		private final ReportColumn field;
		private TextWrapper cell = new TextWrapper();
		private String text;
		private int width;

		LayoutCell(ReportColumn field)
		{
			this.field = field;
		}

		// quotes the value and doubles embedded quotes when the field requires it for this delimiter
		private void appendEscaped(StringBuilder builder, char delimiter, String value)
		{
			// For example, a"b becomes "a""b", wrapped in quotes.
			if (field.acceptsChar(delimiter))
			{
				final String escaped = value.replaceAll("\"", "\"\"");

				builder.append('"');
				builder.append(escaped);
				builder.append('"');
			}
			else
				builder.append(value);

		}

		public void appendText(StringBuilder builder, char delimiter)
		{
			if (hasText())
				appendEscaped(builder, delimiter, text);
		}

		public void appendPadded(StringBuilder builder, int offset, boolean table)
		{
			SailUtils.padField(builder, text, offset, width, table);
		}

		public void appendCell(StringBuilder builder, char delimiter)
		{
			if (!cell.isEmpty())
			{
				appendEscaped(builder, delimiter, cell.getText());
			}
		}

		public int renderAt(SpanMeasure spanMeasure, ArrayList<StringBuilder> lines, int offset)
		{
			if (!cell.isEmpty())
			{
				cell.appendWrapped(spanMeasure, lines, offset, width, field.isCompact());
			}

			// Returns the offset where the next column starts, whether or not this cell had text.
			return offset + getWidth();
		}

		public int getWidth()
		{
			return width;
		}

		public int getMaxLines()
		{
			// Single-line fields wrap to one line; all other fields wrap to at most 100 lines.
			if (field.isSingleLine())
				return 1;
			else
				return 100;
		}

		public ReportColumn getField()
		{
			return field;
		}

		public boolean hasText()
		{
			return !TextUtils.isEmpty(text);
		}

		public int measureText(SpanMeasure spanMeasure)
		{
			if (hasText())
				return spanMeasure.measureTextWidth(text);
			else
				return 0;
		}

		/**
		 * Columns without a fixed width are measured by their current text, which after a total or
		 * break bind is the title.
		 */
		public int measureWidth(SpanMeasure spanMeasure)
		{
			if (field.hasFixedPxWidth())
			{
				return field.getCharWidth();
			} else
			{
				return spanMeasure.measureTextWidth(text);
			}
		}

		public int measureValue(SpanMeasure spanMeasure)
		{
			if (field.hasFixedPxWidth())
			{
				return field.getCharWidth();
			} else
			{
				return (int) field.getMinWidth(cell, spanMeasure);
			}
		}

		public void setText(String text)
		{
			this.text = text;
		}



		public boolean setWidth(int width)
		{
			final boolean changed = this.width != width;

			this.width = width;
			// The width is also written back to the field, so the field's char width and any later
			// resetWidth follow it.
			field.setDefaultCharWidth(width);

			return changed;
		}

		public void resetWidth()
		{
			width = field.getCharWidth();
		}

		public void setCellText(String value)
		{
			cell.setText(value);
		}

		public void resetCellText()
		{
			setCellText(field.getValueText());
		}

		public void useTitle()
		{
			setText(field.getTitle());
		}
	}

	List<LayoutCell> columns;

	private LayoutCell findColumn(String columnName)
	{
		for (LayoutCell column : columns)
		{
			if (column.getField().getColumnName().equals(columnName))
				return column;
		}

		return null;
	}

	public void appendLine(StringBuilder builder, char delim)
	{
		// The builder is cleared first, so it holds only this row; empty cells still emit their
		// delimiter, giving ",,x" when the first two of three cells are empty.
		builder.setLength(0);

		if (columns != null)
		{
			boolean firstCol = true;

			for (LayoutCell column : columns)
			{
				if (! firstCol)
					builder.append(delim);

				switch (mode)
				{
					case MODE_TOTAL:
						column.appendText(builder, delim);
						break;
					case MODE_BREAK:
						column.appendText(builder, delim);
						break;
					case MODE_NORMAL:
						column.appendCell(builder, delim);
						break;
				}

				firstCol = false;
			}
		}

	}

	public void writeRows(SpanMeasure spanMeasure, FontScale fontScale, ArrayList<StringBuilder> lines, boolean storeData)
	{
		if (columns != null)
		{
			int offset = 0;
			StringBuilder topLine = null;

			switch (mode)
			{
				case MODE_TOTAL:
				case MODE_BREAK:
				{
					if (storeData)
						topLine = new StringBuilder();

					// Total and break rows take a single line, reusing lines[0] when it exists.
					StringBuilder line1 = lines.isEmpty() ? null : lines.get(0);
					if (line1 == null)
					{
						line1 = new StringBuilder();
						lines.add(line1);
					}

					for (LayoutCell column : columns)
					{
						spanMeasure.setMargin(1);

						if (column.hasText())
						{
							if (storeData)
							{
								// With storeData, a rule is drawn under each titled column, dashes
								// for break rows and equals signs for totals, and the rule is
								// inserted above the row.
								if (this.mode == RowAggregator.AggregateMode.MODE_BREAK)
									SailUtils.padTo(topLine, '-', offset, column.getWidth());
								else
									SailUtils.padTo(topLine, '=', offset, column.getWidth());
							}

							// The table flag passed to padField is true when the aggregator's
							// current column is TOTAL or the field is not read-only.
							column.appendPadded(line1, offset, view.getCurrentColumn() == AggregateType.TOTAL || ! column.field.isReadOnly());
						}
						else
							while (line1.length() < offset)
								line1.append(' ');

						// Each column is followed by a one-character gap: widths 5 and 8 place the
						// columns at 0 and 6 and the next one at 15.
						offset += column.getWidth() + 1;
					}

					if (storeData && topLine != null)
						lines.add(0, topLine);

					break;
				}
				case MODE_NORMAL:

					for (LayoutCell column : columns)
					{
						// Normal rows wrap each cell within its width into as many lines as
						// getMaxLines allows.
						spanMeasure.setMargin(column.getMaxLines());
						spanMeasure.applyAtMost(column.getWidth());

						offset = column.renderAt(spanMeasure, lines, offset) + 1;
					}

				break;
			}
		}
	}

	public RowAggregator.AggregateMode getMode()
	{
		return mode;
	}

	public void bind(RowAggregator aggregator)
	{
		this.view = aggregator;

		// Cells are created on the first bind only, keeping fields whose isVisible returns false;
		// later binds reuse them, so the aggregator's columns must stay the same.
		if (columns == null)
		{
			columns = new ArrayList<>();

			for (ReportColumn column : view.getColumns())
			{
				if (! column.isVisible())
					columns.add(new LayoutCell(column));
			}
		}

		mode = aggregator.getMode();

		switch (mode)
		{
			case MODE_NORMAL:
				for (LayoutCell col : columns)
				col.resetCellText();
				break;
			case MODE_TOTAL:
				for (LayoutCell col : columns)
				col.useTitle();
				break;
			case MODE_BREAK:
				for (LayoutCell col : columns)
				col.useTitle();
				break;
		}
	}

	public void measureColumns(SpanMeasure spanMeasure, FontScale fontScale)
	{
		for (LayoutCell column : columns)
		{
			ReportColumn field = column.getField();

			// Fixed columns keep their char width. Others take the larger of that width and the
			// measured text, so a 40 px field whose text measures 55 becomes 55, and the field's
			// default width is set to that.
			if (field.hasFixedPxWidth())
				spanMeasure.applyExactly(field.getCharWidth());
			else
				spanMeasure.resetSpec();

			int px = field.getCharWidth();

			if (! field.hasFixedPxWidth())
			{
				int autoWidth = column.measureWidth(spanMeasure);
				px = Math.max(px, autoWidth);

				field.setDefaultCharWidth(px);
			}

			column.setWidth(px);
		}
	}

	public int getColumnWidth(String columnName, SpanMeasure spanMeasure, FontScale fontScale)
	{
		// columnName must match a bound cell, because findColumn returns null otherwise.
		return findColumn(columnName).measureText(spanMeasure);
	}

	/**
	 * Works like measureColumns, but sizes each column by the minimum width of its cell value
	 * instead of by its text.
	 */
	public void fitColumns(SpanMeasure spanMeasure, FontScale fontScale)
	{
		for (LayoutCell column : columns)
		{
			ReportColumn field = column.getField();

			if (field.hasFixedPxWidth())
				spanMeasure.applyExactly(field.getCharWidth());
			else
				spanMeasure.resetSpec();

			int px = field.getCharWidth();

			if (! field.hasFixedPxWidth())
			{
				int autoWidth = column.measureValue(spanMeasure);
				px = Math.max(px, autoWidth);

				field.setDefaultCharWidth(px);
			}

			column.setWidth(px);
		}
	}

	public void resetWidths()
	{
		for (LayoutCell column : columns)
		{
			column.resetWidth();
		}
	}

	public void setWidths(ReportColumn[] viewColumns)
	{
		// Pairs view columns with cells in order, skipping the same isVisible columns as bind, and
		// throws when the names differ, so both lists must share the same order.
		int idx = 0;

		for (ReportColumn col : viewColumns)
		{
			if (! col.isVisible())
			{
				final LayoutCell column = columns.get(idx++);

				if (!col.getColumnName().equals(column.getField().getColumnName()))
					throw new IllegalArgumentException("ReportColumn " + col.getColumnName() + " != " + column.getField().getColumnName());

				column.setWidth(col.getCharWidth());
			}
		}
	}
}
