/*
 * Imports a form backup, read as XML through a pull parser, into the app's SQLite stores. A stream
 * is attached with openStream, loadFile or openZipStream, and then load, readGuid, getFormName or
 * importRecords drives the parse. The header pass (readFormHeader) sets formName, formGuid, flags,
 * scale, metaData and updateInfo. loadForm then uses those fields to insert the form row before
 * reading fields, processes, layouts, records and reports. The parser only moves forward, so
 * sections are consumed in document order. Each reader loop checks for its start tag, then for its
 * end tag, then advances one event.
 */
package com.garvalio.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;

import com.garvalio.ResourceIds;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.ThreadManager;
import com.garvalio.database.DatabaseAccessor;
import com.garvalio.database.ExtrasStore;
import com.garvalio.database.FormItemsDao;
import com.garvalio.database.FormStore;
import com.garvalio.database.LayoutStore;
import com.garvalio.database.ListSortStore;
import com.garvalio.database.ProcessTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FormXmlReader {
	private static String logTag = "SF";
	
    /**
     * Debug switches: verboseForm logs section progress and form identity, verboseParse logs every
     * column, record and report value.
     */
    private static boolean verboseForm = false;
    private static boolean verboseParse = false;
    /**
     * Sections that stop the header loop in readFormHeader; reaching "fields" (or the end of the
     * document) ends the header pass with the parser left on that tag.
     */
    private static String[] sectionNames = new String[] { "updates", "metaData", "fields" };

    private String formName;
	private String formGuid;
	private XmlPullParser parser;
	/**
	 * Set by openStream so that close() can close it; openZipStream does not set it.
	 */
	private InputStream stream; // keeps stream around!

    /**
     * Taken from the Form element's flags attribute only when it parses to a non-negative number;
     * otherwise it keeps its previous value, starting at 0.
     */
    private int flags;
    private String metaData;
    private String updateInfo;
    /**
     * Display density of this device divided by the density recorded in the backup;
     * FormItemsDao.fillValues receives it when field rows are converted.
     */
    private float scale = 1.0f;

    /**
     * Advances only to the next start tag (or end of document) and reports whether that tag has
     * the given name, without skipping past other start tags. Example: after </fields>,
     * seekStartTag("processes") stops on <layouts> if there are no processes and returns false, so
     * the following seekStartTag("layouts") matches at once.
     */
    private boolean seekStartTag(XmlPullParser parser, String name) throws IOException, XmlPullParserException
    {
        while(parser.getEventType() != XmlPullParser.START_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT)
        {
            parser.next();
        }
        if (parser.getEventType() != XmlPullParser.START_TAG || !name.equals(parser.getName())) {
            return false;
        }
        return true;
    }

    private boolean isStartTag(XmlPullParser parser, String name) throws XmlPullParserException {
    	return (parser.getEventType() == XmlPullParser.START_TAG) && name.equals(parser.getName());
	}

    /**
     * Also true at END_DOCUMENT, so every loop that waits for a closing tag ends on a truncated
     * document instead of spinning.
     */
    private boolean isEndOf(XmlPullParser parser, String name) throws XmlPullParserException {
    	return (parser.getEventType() == XmlPullParser.END_DOCUMENT) ||
    		(parser.getEventType() == XmlPullParser.END_TAG) && name.equals(parser.getName());
    }

    /**
     * Expects the parser on a <col> start tag. isEmptyElementTag is only valid on a start tag, so
     * it is read before readText moves the parser. The trailing loop leaves the parser on </col>,
     * from where readColumns' own isEndOf/next step resumes.
     */
    private void readColumn(XmlPullParser parser, HashMap<String, String> row) throws IOException,
            XmlPullParserException {
        final boolean empty = parser.isEmptyElementTag();
        final String name = attrOrEncoded(parser, "name");
        final String value = readText(this.parser);
        if (verboseParse) Log.d(logTag, "  Column " + name + " = " + value);
        row.put(name, value);
        if (!empty)
        while (!isEndOf(parser, "col")) {
            parser.next();
        }
    }

    /**
     * Prefers the plain attribute and falls back to its URL-decoded "encoded" form, for example
     * encodedname="Unit%20Price" gives "Unit Price". The result is null when neither attribute
     * exists, and the raw encoded text is returned if decoding throws.
     */
    private String attrOrEncoded(XmlPullParser parser, String name) {
        String val = parser.getAttributeValue(null, name);
        if (val == null) {
            // fall back to a URL-encoded variant of the attribute, named "encoded" + name
            String enc = parser.getAttributeValue(null, "encoded" + name);
            val = enc;
            if (!TextUtils.isEmpty(enc))
			try {
				val = URLDecoder.decode(enc, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
        }
        return val;
    }

    /**
     * Same shape as readColumn, but the text is taken verbatim by nextText, so an encoded="true"
     * attribute is not honoured. It writes into the same row map, so a later column with the same
     * name replaces an earlier one.
     */
    private void readColumnExtra(XmlPullParser parser, HashMap<String, String> row) throws IOException,
            XmlPullParserException {
        final boolean empty = parser.isEmptyElementTag();
        final String name = attrOrEncoded(parser, "name");
        final String value = parser.nextText();
        if (verboseParse) Log.d(logTag, "  Column " + name + " = " + value);
        row.put(name, value);
        if (!empty)
        while (!isEndOf(parser, "colExtra")) {
            parser.next();
        }
    }

    /**
     * Entered on a <field> start tag and collects every col and colExtra child into row until
     * </field>. Both checks run before next(), so a start tag the parser is already on is not
     * skipped.
     */
    private void readColumns(XmlPullParser parser, HashMap<String, String> row)
            throws IOException, XmlPullParserException {

        while (true) {
            if (isStartTag(parser, "col"))
                readColumn(parser, row);
            if (isStartTag(parser, "colExtra"))
                readColumnExtra(parser, row);
            if (isEndOf(parser, "field"))
                break;
            parser.next();
        }
    }

    /**
     * One row map and one ContentValues are reused and cleared for each field. Each field's
     * columns are converted by fillValues (with scale) and inserted. Its images are then imported
     * against the returned row id, which is why the insert must come first.
     */
    private void readFields(XmlPullParser parser, GroupContext groupContext, FormRenderer renderer, FormItemsDao db, float scale) throws IOException,
            XmlPullParserException {
        HashMap<String, String> row = new HashMap<String, String>();
        ContentValues cv = new ContentValues();
        while (true) {
            if (isStartTag(parser, "field")) {
                if (verboseParse) Log.d(logTag, "Field");
                row.clear();
                cv.clear();
                readColumns(parser, row);
                FormItemsDao.fillValues(groupContext.context, renderer, formGuid, row, cv, scale);
                long row_id = db.insert(cv);
	            ExtrasStore.importImage(groupContext.groupAccess, row_id, row);
            }
            if (isEndOf(parser, "fields"))
                break;
            parser.next();
        }
    }

    private void readLayouts(XmlPullParser parser, LayoutStore table, String guid) throws IOException,
            XmlPullParserException {
        while (true) {
            if (isStartTag(parser, "layout"))
                readLayout(parser, table, guid);
            if (isEndOf(parser, "layouts"))
                break;
            parser.next();
        }
    }

    /**
     * A missing or unparsable flags attribute arrives as -1 from intAttr and is stored as 0. The
     * title may be URL-encoded, while the guid is read as a plain attribute.
     */
    private void readLayout(XmlPullParser parser, LayoutStore table, String guid) throws IOException,
            XmlPullParserException {
        final boolean empty = parser.isEmptyElementTag();
        String name = attrOrEncoded(parser, "title");
        String layoutGuid = attrValue(parser, "guid");
        final int flags = intAttr(parser, "flags");
        String data = readText(parser);
        table.insertRaw(guid, layoutGuid, name, flags == -1 ? 0 : flags, data);
        if (!empty)
        while (!isEndOf(parser, "layout")) {
            parser.next();
        }
    }

    /**
     * The element text, decoded when encoded="true", becomes updateInfo; loadForm later hands it
     * to FormSyncState.saveSyncState for the new form guid.
     */
    private void readUpdates(XmlPullParser parser) throws IOException, XmlPullParserException {
        final boolean empty = parser.isEmptyElementTag();

        intAttr(parser, "version");

        updateInfo = readText(parser);
        if (!empty)
        while (!isEndOf(parser, "updates")) {
            parser.next();
        }
    }

    /**
     * The text becomes metaData, which loadForm writes into the form row's data column.
     */
    private void readMetaData(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        final boolean empty = parser.isEmptyElementTag();
        metaData = readText(parser);
        if (!empty) {
            while (!isEndOf(parser, "metaData"))
            	parser.next();
        }
    }

    private void readProcesses(XmlPullParser parser, ProcessTable table, String guid)
            throws IOException, XmlPullParserException {
        while (true) {
            if (isStartTag(parser, "process"))
                readProcess(parser, table, guid);
            if (isEndOf(parser, "processes"))
                break;
            parser.next();
        }
    }

    /**
     * Same pattern as readLayout: the title may be encoded, and a flags value of -1 becomes 0
     * before the row is added under the owning form guid.
     */
    private void readProcess(XmlPullParser parser, ProcessTable table, String guid) throws IOException,
            XmlPullParserException {
        final boolean empty = parser.isEmptyElementTag();
        String title = attrOrEncoded(parser, "title");
        String processGuid = attrValue(parser, "guid");
        final int flags = intAttr(parser, "flags");
        String data = readText(parser);
        table.addProcess(guid, processGuid, title, data, flags == -1 ? 0 : flags);
        if (!empty)
        while (!isEndOf(parser, "process")) {
            parser.next();
        }
    }

    private String attrValue(XmlPullParser parser, String name) {
        String result = parser.getAttributeValue(null, name);

        return result;
    }

    /**
     * The encoded attribute must be read while still on the start tag, because nextText moves the
     * parser to the end tag. URLDecoder also turns '+' into a space, so with encoded="true" the
     * text "a+b%2Bc" yields "a b+c".
     */
    private String readText(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        boolean encoded = false;
        String enc = parser.getAttributeValue(null, "encoded");
        if (enc != null && enc.equals("true"))
            encoded = true;
        String result = parser.nextText();
        if (encoded) {
            result = URLDecoder.decode(result, "UTF-8");
        }

        return result;
    }

    /**
     * All record inserts share one transaction on a session opened and closed under this class's
     * simple name. In the finally block, endTransaction rolls back unless setTransactionSuccessful
     * was reached; the entry count is then refreshed and the session closed even after a parse
     * error.
     */
    private void readRecords(XmlPullParser parser, FormDb formDb) throws IOException, XmlPullParserException {
    	DbSession dbi = formDb.getDatabaseManager().getFormAccess(FormXmlReader.class.getSimpleName());
    	SQLiteDatabase db = dbi.getDb();
        db.beginTransaction();
        try {
            while (true) {
                if (isStartTag(parser, "rec")) {
                    if (verboseParse) Log.d(logTag, "Record");
                    ContentValues cv = new ContentValues();
                    readRecordFields(parser, formDb, cv);
                    db.insert(formDb.getQuotedTableName(), null, cv);
                    }
                if (isEndOf(parser, "records")) break;
                parser.next();
                }
            db.setTransactionSuccessful();
        } finally {
        	db.endTransaction();
            FormStore.updateEntryCount(formDb.getDatabaseManager(), formDb.getFormId());
        	dbi.close(FormXmlReader.class.getSimpleName());
        }
    }

    private void readRecordFields(XmlPullParser parser, FormDb formDb, ContentValues record) throws IOException, XmlPullParserException {
        while (true) {
            if (isStartTag(parser, "field"))
                readRecordField(parser, formDb, record);
            if (isEndOf(parser, "rec")) break;
            parser.next();
        }
    }

    /**
     * Empty text is stored as null rather than an empty string. formDb.storeValue decides how the
     * named value is placed into the record's ContentValues.
     */
    private void readRecordField(XmlPullParser parser, FormDb formDb, ContentValues cv) throws IOException,
            XmlPullParserException {
        final boolean empty = parser.isEmptyElementTag();
        final String name = attrOrEncoded(parser, "name");
        String value = readText(parser);
        if (TextUtils.isEmpty(value)) value = null;
        if (verboseParse) Log.d(logTag, "  Rec " + name + " = " + value);

        formDb.storeValue(name, value, cv);

        if (!empty)
        while (!isEndOf(parser, "field")) {
            parser.next();
        }
    }

    /**
     * Each <report> becomes one ContentValues passed to replaceItem under this form's guid, all
     * inside one transaction. loadForm passes noImportSyncId as false, so _sync_id values are kept
     * there.
     */
    private void readReports(XmlPullParser parser, FormDb formDb, boolean noImportSyncId) throws IOException, XmlPullParserException {
        ListSortStore table = ListSortStore.open(formDb.getDatabaseManager());
    	String guid = formDb.getFormId();
        table.beginTransaction();
        try {
            while (true) {
                if (isStartTag(parser, "report")) {
                    if (verboseParse) Log.d(logTag, "Report");
                    ContentValues cv = new ContentValues();
                    readReportColumns(parser, cv, noImportSyncId);
                    table.replaceItem(cv, guid);
                }
                if (isEndOf(parser, "reports")) break;
                parser.next();
            }
            table.markTransactionSuccessful();
        } finally {
            table.endTransaction();
            table.release();
        }
    }

    private void readReportColumns(XmlPullParser parser, ContentValues cv, boolean noImportSyncId) throws IOException,
            XmlPullParserException {
        while (true) {
            if (isStartTag(parser, "col"))
                readReportColumn(parser, cv, noImportSyncId);
            if (isEndOf(parser, "report"))
                break;
            parser.next();
        }
    }

    private void readReportColumn(XmlPullParser parser, ContentValues cv, boolean noImportSyncId)
            throws IOException,
            XmlPullParserException {
        final boolean empty = parser.isEmptyElementTag();
        final String name = attrOrEncoded(parser, "name");
        final String value = readText(parser);
        if (verboseParse) Log.d(logTag, "  Report Column " + name + " = " + value);

        // Example: with noImportSyncId true a column named "_sync_id" is dropped, while with
        // false, or for any other name, the value is put.
        if (!noImportSyncId || !"_sync_id".equals(name))
        	cv.put(name, value);
        if (!empty)
        while (!isEndOf(parser, "col")) {
            parser.next();
        }
    }

    /**
     * Returns 0 on success, ErrorDbVersion when the version is outside 0..14 (a missing version
     * reads as -1 and fails), and ErrorNotDb when SailForm/Form is not found or parsing throws. On
     * success the parser is left on <fields> or at the end of the document.
     */
    private int readFormHeader(XmlPullParser parser, Activity activity) {
        try {

            if (seekTag(parser, "SailForm")) {
            	if (seekTag(parser, "Form")) {
            		formName = attrOrEncoded(parser, "name");
                    int dbVersion = intAttr(parser, "version");
                    if (dbVersion < 0 || dbVersion > 14)
                        return ResourceIds.ErrorDbVersion;
                    String sdkver = attrValue(parser, "layout");
                    float fromDensity = floatAttr(parser, "density");
                    DisplayMetrics metrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    scale = 1.0f;
                    // Example: backup density 2.0 on a 3.0 device gives scale 1.5. A missing
                    // density reads as 0 and keeps scale at 1.0.
                    if (fromDensity != 0 && metrics.density != fromDensity)
                        scale = metrics.density / fromDensity;

                    if (verboseForm) Log.d("SF", "Reading Form " + formName + " " + dbVersion + "." + sdkver + " scale=" + scale);
                    formGuid = attrValue(parser, "sync_id");
                    intAttr(this.parser, "width");
                    int xmlflags = intAttr(parser, "flags");
                    if (xmlflags >= 0) flags = xmlflags;
                	// updates and metaData may come in either order before fields; any other start
                	// tag is passed over by nextKnownSection.
                	while (true) {
                		String section = nextKnownSection(parser, sectionNames);
                		if ("updates".equals(section))
                            readUpdates(parser);
                        else if ("metaData".equals(section))
                            readMetaData(parser);
                        else
	                		return 0; // read processes / layouts on demand.
                	}
            	}
            }
            return ResourceIds.ErrorNotDb;
        } catch (XmlPullParserException e) {
            Log.e("SF", "XML Throw reading backup " + e.getMessage());
        } catch (IOException e) {
            Log.e("SF", "File IO Throw reading backup " + e.getMessage());
        }
        return ResourceIds.ErrorNotDb;
    }

    /**
     * Returns 0.0 for a missing or unparsable value, which readFormHeader treats as "no density
     * given".
     */
    private float floatAttr(XmlPullParser parser, String name) {
        try {
            String val = parser.getAttributeValue(null, name);

            if (!TextUtils.isEmpty(val))
                return Float.parseFloat(val);
        } catch (NumberFormatException ex) {
        }

        return 0.0f;
    }
    /**
     * Returns -1 for a missing or unparsable value; callers either map -1 to 0 or ignore it.
     */
    private int intAttr(XmlPullParser parser, String name) {
        try {
            String val = parser.getAttributeValue(null, name);

	        if (!TextUtils.isEmpty(val))
                return Integer.parseInt(val);
        } catch (NumberFormatException ex) {            
        }

        return -1;
    }

    /**
     * Returns null when the file is absent, which loadFile reports as a missing file.
     */
    public static File getSdCardFile(String filename) {
        File dir = new File(Environment.getExternalStorageDirectory(), "garvalio/");
        File file = new File(dir, filename);
        if (file.exists())
            return file;
        return null;
    }

    /**
     * Unlike seekStartTag, this skips over any other elements until the named start tag appears,
     * so it can pass whole sections. It returns immediately if the parser already sits on that
     * tag.
     */
    private boolean seekTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
    	while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (isStartTag(parser, tag)) {
						return true;
            }
            parser.next();
    	}
    	return false;
	}

    /**
     * Unmatched start tags are stepped past one event at a time, so their children are inspected
     * too. Returns null at the end of the document.
     */
    private String nextKnownSection(XmlPullParser parser, String[] names) throws IOException, XmlPullParserException {
		while (true) {
			while (parser.getEventType() != XmlPullParser.START_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT)
				parser.next();
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT) return null;
			String section = parser.getName();
			for (String name : names)
				if (name.equals(section))
					return section;
			parser.next();
		}
    }
    
    /**
     * Returns the header error, 0 on success, or ErrorXMLImport/ErrorFileImport when parsing
     * throws. The FormStore opened here is released in finally on every path, including the early
     * return for an already-loaded form.
     */
    private int loadForm(XmlPullParser parser, GroupContext groupContext, boolean importRecords, boolean skipIfAlreadyLoaded, HashMap<String, String> mapOldToNewGuids) {
        DatabaseAccessor tableDb = null;
        try {
            int error = readFormHeader(parser, groupContext.getActivity());
            if (error == 0) {
                tableDb = new FormStore(groupContext.groupAccess);
            	// Example: a backup carrying guid A that already exists is inserted with a null
            	// guid. Whatever guid insertForm returns, say B, then replaces formGuid, and the
            	// map records A to B.
            	String oldGuid = formGuid; // before we may replace it
            	if (verboseForm) Log.d(logTag, "loadForm name=" + formName + " as old guid " + oldGuid);

            	// if the guid is already in use, then this is a duplicate load.
                if (!TextUtils.isEmpty(formGuid) && ((FormStore)tableDb).existsBySyncId(formGuid)) {
                	if (verboseForm) Log.d(logTag, "  reset due to match.");
                	if (skipIfAlreadyLoaded) {
                		if (verboseForm) Log.d(logTag, "loadForm skipIfAlreadyLoaded");
                		return error;
                	}
                	// reset guid, and get a new one
                	formGuid = null;
                }
                
                ContentValues cv = new ContentValues();
                cv.put("title", formName);
                cv.put("groupid", groupContext.getGroupName());
                cv.put("flags", flags);
                cv.put("data", metaData);
                formGuid = ((FormStore)tableDb).insertForm(cv, formName, formGuid, groupContext.getGroupName());
                FormSyncState.saveSyncState((FormStore)tableDb, updateInfo, formGuid);
            	if (verboseForm) Log.d(logTag, oldGuid + " to " + formGuid + "  " + formName);
                
                if (verboseForm) Log.d(logTag, "Got Form with Guid " + formGuid);

                // The header pass normally leaves the parser on <fields>, so this matches at once.
                // Processes, layouts, records and reports are only read when a fields section
                // exists.
                if (seekTag(parser, "fields")) {
                    FormRenderer renderer = FormRenderer.getInstance();
                    FormItemsDao db = FormItemsDao.create(groupContext.groupAccess);
                    try {
                    	readFields(parser, groupContext, renderer, db, scale);
                    } finally {
                        db.release();
                    }

                    // Reopened after the field rows are inserted so that loadFields sees them;
                    // records and reports are then read through this FormDb.
                    FormDb tableDb2 = FormStore.openForm(groupContext.groupAccess, formGuid);
                    tableDb2.loadFields(groupContext, null, FormDb.GuidMode.SKIP_GUID_NO_REMOTES);

	                if (verboseForm) Log.d(logTag, " readProcesses...");
                    if (seekStartTag(parser, "processes")) {
                        ProcessTable processTable = new ProcessTable(groupContext.groupAccess);
                        try {
                            readProcesses(parser, processTable, formGuid);
                        } finally {
	                        processTable.release();
                        }
	                    if (verboseForm) Log.d(logTag, " readProcesses...Done");
                    }

	                if (verboseForm) Log.d(logTag, " readLayouts...");
	                if (seekStartTag(parser, "layouts")) {
	                    LayoutStore layoutTable = new LayoutStore(groupContext.groupAccess);
	                    try {
	                        readLayouts(parser, layoutTable, formGuid);
	                    } finally {
	                        layoutTable.release();
	                    }
	                    if (verboseForm) Log.d(logTag, " readLayouts...Done");
	                }

	                if (verboseForm) Log.d(logTag, " readRecords...");
	                // When importRecords is false the records section is left unread, and the
	                // seekTag for reports below skips over it.
	                if (seekStartTag(parser, "records")) {
		                if (importRecords) {
		                    readRecords(parser, tableDb2);
		                    if (verboseForm) Log.d(logTag, " readRecords...Done");
		                }
	                }

                    if (verboseForm) Log.d(logTag, " read Reports...");
                    if (seekTag(parser, "reports")) {
                        readReports(parser, tableDb2, false);
                        if (verboseForm) Log.d(logTag, " read Reports...Done");
                    }
                }

                // oldGuid may be null when the backup had no sync_id attribute; the null key is
                // stored as is.
                if (mapOldToNewGuids != null) {
                	if (verboseForm) Log.d(logTag, "MAP " + oldGuid + " to " + formGuid);
                	mapOldToNewGuids.put(oldGuid, formGuid);
                	if (verboseForm) Log.d(logTag, "loadForm name=" + formName + " as new guid " + formGuid);
                }
            }
            return error;
        } catch (XmlPullParserException e) {
            Log.e("SF", "XML Throw reading backup " + e.getMessage());
            return ResourceIds.ErrorXMLImport;
        } catch (IOException e) {
            Log.e("SF", "File IO Throw reading backup " + e.getMessage());
            return ResourceIds.ErrorFileImport;
        } finally {
            if (tableDb != null) tableDb.release();
        }
    }

    /**
     * Runs loadSample on a ThreadManager thread, then posts onComplete to the UI thread.
     * loadSample swallows failures, so onComplete runs whether or not the sample loaded.
     */
    public static void loadSampleAsync(final GroupContext groupContext, final String filename, final boolean skipIfAlreadyLoaded, final Runnable onComplete) {
    	Runnable runner = new Runnable() {
			@Override
			public void run() {
				loadSample(groupContext, filename, skipIfAlreadyLoaded);
				if (onComplete != null)
					groupContext.getActivity().runOnUiThread(onComplete);
			}
    	};
    	ThreadManager.getInstance().execute(runner);
    }

    /**
     * Reads an asset under samples/, imports it with its records and without a guid map, and
     * ignores an IOException from opening the asset.
     */
    public static void loadSample(GroupContext groupContext, String filename, boolean skipIfAlreadyLoaded) {
		AssetManager assetManager = groupContext.getActivity().getAssets();
        FormXmlReader formReader = new FormXmlReader();
        try {
	        if (formReader.openStream(assetManager.open("samples/" + filename))) {
				formReader.load(groupContext, true, skipIfAlreadyLoaded, null);
				formReader.close();
	        }
		} catch (IOException e) { // fail silently in this case
		}
	}

	/**
	 * Holds the guid from the last header read, or the one assigned by insertForm after load.
	 */
	public String getGuid() {
		return (formGuid);
	}
	
	public String readGuid(Activity activity) {
		return (parseGuid(parser, activity));
	}

	/**
	 * Consumes the header, which moves the shared parser forward to the fields section.
	 */
	public String parseGuid(XmlPullParser parser, Activity activity) {
		int err = readFormHeader(parser, activity);
        if (err == 0) {
			return (formGuid);
		} else {
			return null;
		}
	}

	/**
	 * Skips from the header straight to the records section with seekTag and inserts them into the
	 * given FormDb. Returns 0 also when there is no records section.
	 */
	public int importRecords(Activity activity, FormDb tableDb) {
        int err = 0;
        try {
            err = readFormHeader(parser, activity);
            if (err == 0 && seekTag(parser, "records"))
                readRecords(parser, tableDb);
        } catch (XmlPullParserException e) {
            Log.e("SF", "XML Throw reading backup " + e.getMessage());
            err = ResourceIds.ErrorXMLImport;
        } catch (IOException e) {
            Log.e("SF", "File IO Throw reading backup " + e.getMessage());
            err = ResourceIds.ErrorFileImport;
        }
        return err;
	}

    public int load(GroupContext groupContext, boolean includeRecords, boolean skipIfAlreadyLoaded, HashMap<String, String> mapOldToNewGuids) {
        return (loadForm(parser, groupContext, includeRecords, skipIfAlreadyLoaded, mapOldToNewGuids));
    }

    /**
     * Like parseGuid, this consumes the header on the shared parser and returns null on any header
     * error.
     */
    public String getFormName(Activity activity) {
        int err = readFormHeader(parser, activity);
        if (err == 0)
            return formName;
        else
            return null;
    }

	/**
	 * A null file means getSdCardFile found nothing; message only names it in the log.
	 */
	public boolean loadFile(File file, String message) {
		InputStream stream = null;

		if (file != null) {
			try {
				stream = new FileInputStream(file);
				return (openStream(stream));
			} catch (FileNotFoundException e) {
				Log.e("SF", "can't open FileInputStream");
				return false;
			}
		} else {
			Log.e("SF", "File " + message + " does not exist");
			return false;
		}
	}

	public boolean loadFromSdCard(String filename) {
		File formFile = getSdCardFile(filename);
		return loadFile(formFile, filename);
	}
	
	/**
	 * Creates a fresh parser on each call, so reading restarts at the start of the new stream,
	 * which is decoded as UTF-8.
	 */
	public boolean openStream(InputStream strm) {
		parser = Xml.newPullParser();
        try {
        	stream = strm;
			parser.setInput(stream, "UTF-8");
            return true;
        } catch (XmlPullParserException e) {
            Log.e("SF", "XML Throw " + e.getMessage());
        }
        return false;
	}

    /**
     * The parser reads the zip stream's current entry. The stream field is not set, so close()
     * leaves this stream alone.
     */
    public boolean openZipStream(ZipInputStream strm) {
        parser = Xml.newPullParser();
        try {
            parser.setInput(strm, "UTF-8");
            return true;
        } catch (XmlPullParserException e) {
            Log.e("SF", "XML Throw " + e.getMessage());
        }
        return false;
    }

    /**
     * Nulling the field makes a second close() a no-op; a failure to close is only printed.
     */
    public void close() {
    	if (stream != null) {
	    	try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	stream = null;
    	}
	}
}
