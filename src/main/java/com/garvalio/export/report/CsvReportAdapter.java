/*
 * Exports a saved query's report rows as delimited text, either into a clipboard buffer or into a
 * file, optionally packed into a zip together with exported picture files. runTask opens the
 * record set once, stores the file name, title and subject, builds a PrintAdapter and hands it to
 * appendRowsToBuilder or writeRowsToFile. Both write a header line through appendRecord, then each
 * bound row, then the total rows. onFinished later uses the title and file set during runTask to
 * publish and optionally share the result, and the adapter built in runTask is closed whether
 * writing succeeds or throws.
 */
package com.garvalio.export.report;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.garvalio.ResourceIds;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;
import com.garvalio.data.SavedQuery;
import com.garvalio.dialogs2.ErrorCodeException;
import com.garvalio.form.DialogActions;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.FormDataSet;
import com.garvalio.model.table.PrintAdapter;
import com.garvalio.report.EncodingType;
import com.garvalio.report.ReportColumn;
import com.garvalio.report.ReportLayout;
import com.garvalio.report.ReportSeparator;
import com.garvalio.views.RowAggregator;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CsvReportAdapter extends ReportExporter {
	/**
	 * Opened lazily on the first runTask call and reused afterwards; writeRowsToFile reads the
	 * picture fields from it, so it must be set before a zip export.
	 */
	private FormDataSet reportHandle;
	private String fileName;
	private String title;
	private String subject;
	private ReportSeparator delimiterSource;
	/**
	 * Text encoder used to write the file; the constructor assigns it only for the TO_FILE target,
	 * so it stays null for clipboard exports.
	 */
	private EncodingType csvWriter;

	public CsvReportAdapter(
			GroupContext host,
			FormDb data,
			String guid,
			SavedQuery settings,
			ExportTarget target,
			String entryUuid,
			boolean m_bIncludeDeleted,
			int m_nProfileId,
			ReportSeparator delimiterSource,
			EncodingType encodingSource,
			List<String> columnNames,
			boolean includeHeader) {
		super(host, data, guid, settings, target, entryUuid, m_bIncludeDeleted, m_nProfileId,
				columnNames, includeHeader);
		this.delimiterSource = delimiterSource;
		// Each target gets only the state it writes to: a clipboard buffer or an encoder.
		switch (this.target) {
			case TO_CLIPBOARD:
				clipboardText = new StringBuilder();
				break;
			case TO_FILE:
				csvWriter = encodingSource;
				break;
			default:
				break;
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Writes the cells of columns whose isVisible() returns false, putting the delimiter only
	 * between cells. Returns true once any cell was written, which tells appendQuotedValues
	 * whether its first value needs a leading delimiter.
	 */
	private boolean appendCells(ReportColumn[] layoutColumns, char delimiter, StringBuilder out) {
		boolean needsComma = false;
		for (ReportColumn column : layoutColumns) {
			if (!column.isVisible()) {
				if (needsComma) {
					out.append(delimiter);
				}
				column.appendCsv(out);
				needsComma = true;
			}
		}
		return needsComma;
	}

	/**
	 * Appends each field's hint as a quoted CSV value with embedded quotes doubled, so the hint
	 * say "hi" becomes "say ""hi""". needsComma carries over from the column cells so the first
	 * value is separated from them.
	 */
	private void appendQuotedValues(List<BaseField> fields, boolean needsComma, char delimiter,
			StringBuilder out) {
		for (BaseField pictureItem : fields) {
			if (needsComma) {
				out.append(delimiter);
			}
			out.append('"');
			String quoted = pictureItem.getHint().replaceAll("\"", "\"\"");
			out.append(quoted);
			out.append('"');
			needsComma = true;
		}
	}

	/**
	 * Builds the whole export in memory: header line, then each row, then the total rows, each row
	 * ending in a newline. Rows whose mode is not MODE_NORMAL, and the total rows, are written
	 * only when groupByResponses is true. An OutOfMemoryError while growing the buffer becomes an
	 * ErrorCodeException carrying the clipboard error id.
	 */
	private void appendRowsToBuilder(GroupContext ctx, DialogActions info, PrintAdapter adapt,
			char delimiter, StringBuilder output, boolean groupByResponses) throws
			ErrorCodeException {
		try {
			StringBuilder line = new StringBuilder();
			appendRecord(adapt, delimiter, line, null);
			output.append(line);
			List<ReportLayout> summaryRows = adapt.buildTotalRows();
			final int size = adapt.getCount();
			info.setProgressRange(ResourceIds.writingRows, size);

			for (int p = 0; p < size; p++) {
				info.reset();
				// One builder is reused for every row and cleared before each bind.
				line.setLength(0);
				ReportLayout layout = adapt.bindRow(ctx, p);
				if (layout.getMode() == RowAggregator.AggregateMode.MODE_NORMAL ||
						groupByResponses) {
					layout.appendLine(line, delimiter);
					output.append(line);
					output.append("\n");
				}
			}
			if (summaryRows != null && groupByResponses) {
				Iterator<ReportLayout> i = summaryRows.iterator();
				while (i.hasNext()) {
					ReportLayout layout = i.next();
					line.setLength(0);
					layout.appendLine(line, delimiter);
					output.append(line);
					output.append("\n");
				}
			}
		} catch (OutOfMemoryError e) {
			final int memResult = ResourceIds.ErrorClipboard;
			throw new ErrorCodeException(memResult);
		}
	}

	/**
	 * Streams the header, rows and totals to the file through the encoder. When zipOut is given,
	 * each normal row also gets one cell per picture field: the picture is exported into the zip
	 * and its quoted name appended. After the text is written, the file is copied into the zip as
	 * an entry under its own name, the zip is closed and the file deleted. An IO failure becomes
	 * an ErrorCodeException with the file write error id.
	 */
	private void writeRowsToFile(GroupContext host, DialogActions handler, PrintAdapter adapter,
			char delimiter, File file, ZipOutputStream zipOut, EncodingType writer,
			boolean groupByResponses) throws
			ErrorCodeException {
		FileOutputStream out = null;
		FileInputStream fis = null;
		try {
			out = new FileOutputStream(file);
			List<BaseField> pictureItems = null;
			// Picture columns are added only for zip exports; without a zip, pictureItems stays
			// null and appendRecord writes no picture headers.
			if (zipOut != null) {
				pictureItems = reportHandle.getPictureItems();
			}
			writer.writeHeader(out);
			BaseField pictureItem;
			StringBuilder line = new StringBuilder();
			appendRecord(adapter, delimiter, line, pictureItems);
			writer.writeText(out, line.toString());
			List<ReportLayout> summaryRows = adapter.buildTotalRows();
			final int size = adapter.getCount();
			handler.setProgressRange(ResourceIds.writingRows, size);
			// Counter for the next proposed picture name, shared across all rows.
			int imageNumber = 1;
			for (int p = 0; p < size; p++) {
				handler.reset();
				ReportLayout layout = adapter.bindRow(host, p);
				if (layout.getMode() == RowAggregator.AggregateMode.MODE_NORMAL || groupByResponses) {
					layout.appendLine(line, delimiter);
					if (pictureItems != null && layout.getMode() ==
							RowAggregator.AggregateMode.MODE_NORMAL) {
						adapter.renderRow(host, p);
						Iterator<BaseField> i = pictureItems.iterator();
						while (i.hasNext()) {
							pictureItem = i.next();
							line.append(delimiter);
							// The counter advances only when exportFile returns exactly the
							// proposed name. Example: with imageNumber 1, a returned "image_1"
							// moves the next proposal to "image_2"; an empty or different name
							// leaves image_1 for the next picture.
							String nextImage = "image_" + imageNumber;
							try {
								String imageName = pictureItem.exportFile(host.context, zipOut,
										nextImage);
								if (!TextUtils.isEmpty(imageName)) {
									String quoted = imageName.replaceAll("\"", "\"\"");
									line.append('"');
									line.append(quoted);
									line.append('"');
									if (!TextUtils.isEmpty(imageName) && imageName.equals(nextImage)) {
										++imageNumber;
									}
								}
							} catch (IOException e) {
								// The delimiter was appended before the export, so a failed
								// picture leaves an empty cell and the row is still written.
								e.printStackTrace();
							}
						}
					}
					writer.writeBuffer(out, line);
				}
			}
			if (summaryRows != null && groupByResponses) {
				Iterator<ReportLayout> i = summaryRows.iterator();
				while (i.hasNext()) {
					ReportLayout layout = i.next();
					layout.appendLine(line, delimiter);
					writer.writeBuffer(out, line);
				}
			}
			// The file is closed before it is read back into the zip, so the copy sees every
			// written byte.
			out.flush();
			out.close();
			if (zipOut != null) {
				ZipEntry ze = new ZipEntry(file.getName());
				zipOut.putNextEntry(ze);
				// create byte buffer
				fis = new FileInputStream(file);
				byte[] buffer = new byte[1024];
				int len = fis.read(buffer);
				// read returns -1 at end of file, which ends the copy loop.
				while (len > 0) {
					zipOut.write(buffer, 0, len);
					len = fis.read(buffer);
				}
				// close sub stream
				zipOut.closeEntry();
				// Closing the zip stream finishes the archive and closes the file stream the
				// caller wrapped in it.
				zipOut.close();
				fis.close();
				file.delete();
			}
		} catch (FileNotFoundException e) {
			throw new ErrorCodeException(ResourceIds.ErrorFileWrite);
		} catch (IOException e) {
			final int fileResult = ResourceIds.ErrorFileWrite;
			throw new ErrorCodeException(fileResult);
		} finally {
			// Closing a stream that is already closed has no effect, so these matter only on the
			// failure paths.
			closeQuietly(out);
			closeQuietly(fis);
		}
	}

	@Override
	@SuppressLint("NewApi")

	public void onFinished(DialogActions info, Integer stringId) {
		// Publishes the file under the title stored by runTask; sharing happens only when
		// includeHeader is set.
		if (onTaskResult("Acme CSV", stringId)) {
			ReportExporter.writeReport(title, file);
			if (includeHeader) {
				shareFile(title, subject);
			}
		}
	}

	/**
	 * Returns 0 in every path that does not throw. Formats 2 and 3 load rows without pictures and
	 * write plain CSV to a file or to the clipboard buffer; format 6 loads all fields and, for a
	 * file target only, writes a zip holding the CSV and the exported pictures. Other formats
	 * write nothing.
	 */
	@Override
	public int runTask(DialogActions info, Object handle, boolean success) throws
			ErrorCodeException {
		if (reportHandle == null) {
			reportHandle = settings.openRecord(host,
					FormDataSet.OpenMode.OPEN_FULLY_NO_ERRORS, FormManager.defaultList,
					"ReportAdapter.getFooterRowTotal");
		}
		PrintAdapter m_adapt = null;
		// Stored for onFinished, which runs after this task.
		fileName = settings.getEncodedName();
		title = settings.getTableName();
		subject = settings.getName();
		try {
			switch (format) {
				case 2:
				case 3:
					m_adapt = buildReport(FormDataSet.LoadMode.LOAD_ALL_NO_PICTURES, data,
							reportHandle);
					if (target == ExportTarget.TO_FILE) {
						createFile(fileName, "csv");
						writeRowsToFile(host, info, m_adapt, delimiterSource.getSeparatorChar(),
								file, null, csvWriter,
								true);
					} else {
						appendRowsToBuilder(host, info, m_adapt,
								delimiterSource.getSeparatorChar(),
								clipboardText, true);
					}
					break;
				case 6: {
					m_adapt = buildReport(FormDataSet.LoadMode.LOAD_ALL_FIELDS, data, reportHandle);
					if (target == ExportTarget.TO_FILE) {
						FileOutputStream out = null;
						ZipOutputStream zos = null;
						try {
							createFile(fileName, "zip");
							// The CSV goes to its own file, which writeRowsToFile copies into the
							// zip at file and then deletes.
							File csvFile = getReportFile(fileName, "csv");
							out = new FileOutputStream(file);
							zos = new ZipOutputStream(out);
							writeRowsToFile(host, info, m_adapt,
									delimiterSource.getSeparatorChar(), csvFile, zos,
									csvWriter, true);
							out.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							throw new ErrorCodeException(ResourceIds.ErrorFileWrite);
						} catch (IOException e) {
							e.printStackTrace();
							throw new ErrorCodeException(ResourceIds.ErrorFileWrite);
						} finally {
							closeQuietly(zos);
							closeQuietly(out);
						}
					}
				}
				break;
				default:
					break;
			}
		} finally {
			// The adapter is closed even when writing throws.
			if (m_adapt != null) {
				m_adapt.close();
			}
		}
		return 0;
	}

	/**
	 * Writes the header line: the cells from appendCells, then one quoted name per picture field,
	 * ending with a carriage return and newline. When the adapter has no columns nothing is
	 * written, not even the line end.
	 */
	public void appendRecord(PrintAdapter adapt, char delimiter, StringBuilder current,
			List<BaseField> pictureItems) {
		ReportColumn[] layoutColumns = adapt.getColumns();
		if (layoutColumns != null) {
			boolean hasColumns = appendCells(layoutColumns, delimiter, current);
			if (pictureItems != null) {
				appendQuotedValues(pictureItems, hasColumns, delimiter, current);
			}
			current.append("\r\n");
		}
	}
}
