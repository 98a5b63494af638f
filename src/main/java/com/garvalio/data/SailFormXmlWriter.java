/*
 * Serializes a form's definition, items, processes, layouts and reports as an XML document rooted
 * at SailForm. The output is either a new file under the external storage "garvalio" directory or,
 * when a ZipOutputStream is given, one entry of that archive. open must run first, because it
 * creates the output and the serializer the other methods use. writeForm leaves SailForm open for
 * the other write methods, and finishDocument closes it and ends the document. Values with
 * characters outside 0x20–0xFF are URL-encoded and flagged as encoded.
 */
package com.garvalio.data;

import android.app.Activity;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;

import com.garvalio.common.SailUtils;
import com.garvalio.database.ExtrasStore;
import com.garvalio.database.FormItemsDao;
import com.garvalio.database.LayoutStore;
import com.garvalio.database.ListSortStore;
import com.garvalio.database.ProcessTable;
import com.garvalio.dialogs.progressRx.ProgressEvent;
import com.garvalio.form.items.LinkUtils;
import com.garvalio.form.layout.PageLayoutSet;
import com.garvalio.records.ProcessingRecord;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlSerializer;

import rx.subjects.BehaviorSubject;

public class SailFormXmlWriter {
    /**
     * Null selects standalone file output. The archive is shared across entries, so this class
     * never closes it.
     */
    private ZipOutputStream zipOutput;
    /**
     * Holds either the file stream from createFile or zipOutput itself; finishDocument tells them
     * apart by type to decide whether to close it.
     */
    private OutputStream output;

    public SailFormXmlWriter(ZipOutputStream zipOutput) {
        this.zipOutput = zipOutput;
    }

    /**
     * True when any character is below 0x20 or above 0xFF, such as a newline (0x0A) or the euro
     * sign (0x20AC). An empty string needs no encoding.
     */
    private static boolean needsEncoding(String value) {
        int len = value.length();
        for (int i = 0; i < len; ++i) {
            char c = value.charAt(i);
            if ( c > 0x00FF || c < 0x0020 ) return true;
        }
        return false;
    }

    /**
     * Emits one recordTag element with a fieldTag child, named by its name attribute, for each
     * non-null column. "_id" is skipped, and "_sync_id" goes to ExtrasStore, which writes its own
     * XML instead of a field. "link" and "listbox" values are rewritten through LinkUtils; if the
     * rewrite comes back empty, the field element is still written, without text.
     */
    public void writeRecord(GroupAccess groupAccess, String formId, Cursor dataCursor, String recordTag, String fieldTag) throws IOException {
        this.serializer.startTag(null,recordTag);
        String [] cols = dataCursor.getColumnNames();
        if ( debugColumns ) Log.d(TAG, "Write Record");
        for ( int i = 0; i < cols.length; i++){
            if ( debugColumns ) Log.d(TAG, " "+cols[i]);
            if ( cols[i].equals("_id")){
                continue;
            }
            if ( dataCursor.isNull(i)) continue;
            String value = dataCursor.getString(i);
            if ( debugColumns ) Log.d(TAG, "  Not Null "+value);
            if (cols[i].equals("_sync_id") ){
                ExtrasStore.writeXml(groupAccess, value, serializer);
            } else {
                serializer.startTag(null,fieldTag);
                writeAttribute("name", cols[i]);
                switch (cols[i]) {
                    case "link":{
                        // need to get the sync_id and record_sync_id for links, vs  __rowid_
                        String exportLink = LinkUtils.updateLinkForBackup(groupAccess, formId, value);
                        if ( debugColumns ) Log.d(TAG, "   Link "+exportLink);
                        if (!TextUtils.isEmpty(exportLink))
                            writeText(serializer, exportLink);
                        break;
                    }
                    case "listbox":{
                        String fixup = LinkUtils.updateEventCommands(groupAccess, formId, value);
                        if ( debugColumns ) Log.d(TAG, "   Data "+fixup);
                        if (!TextUtils.isEmpty(fixup))
                            writeText(serializer, fixup);

                        break;
                    }
                    default: {
                        if ( debugColumns ) Log.d(TAG, "   default "+value);
                            writeText(serializer,value);
                        }
                }
                serializer.endTag(null,fieldTag);
            }
        }
        this.serializer.endTag(null, recordTag);
    }

    private static String TAG = "SF";
    private static boolean debugColumns = false;

    private String entryName;
    private static boolean debugCursor = false;

    /**
     * Never overwrites: it tries base.xml, then base_1.xml, base_2.xml and so on, so if Orders.xml
     * and Orders_1.xml exist it writes Orders_2.xml. Returns false when the directory is not
     * writable or the file cannot be created or opened. The chosen name is kept for getFileName.
     */
    private boolean createFile(String fileName){
        File appDirectory = new File(Environment.getExternalStorageDirectory(), "garvalio/");
        appDirectory.mkdirs();

        if (appDirectory.canWrite()) {
            String baseName = SailUtils.toFileName(fileName, new StringBuilder());
            File f =  new File(appDirectory, baseName +".xml" );
            int index = 1;
            while ( f.exists() ) {
                f =  new File(appDirectory, baseName + "_"+index+".xml");
                index ++;
            }

            try {
                f.createNewFile();
                entryName = f.getName();
                output  = new FileOutputStream(f);
            } catch (FileNotFoundException e) {
                Log.e("SF","can't create FileOutputStream "+baseName );
                return false;
            } catch (IOException e){
                Log.e("SF","Could not write file "+e.getMessage());
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * ZipOutputStream.putNextEntry closes any entry still open, so each form becomes its own entry
     * named formName.xml.
     */
    private boolean openZipEntry(String fileName){
        entryName = fileName+".xml";
        ZipEntry zipEntry = new ZipEntry(entryName);
        try {
            zipOutput.putNextEntry(zipEntry);
            output = zipOutput;
            return true;
        } catch (IOException e){
            /* don't close here, we are multiple files */
        }
        return false;
    }


    /**
     * Closes the SailForm root that writeForm opened, then flushes. Only a file stream is closed;
     * the zip stream is left open for further entries. Any exception is logged and gives false.
     */
    public boolean finishDocument(){
        try {
            serializer.endTag(null,"SailForm");
            serializer.endDocument();
            serializer.flush();

            if ( output != null && !(output instanceof ZipOutputStream) )
                output.close();
            return true;
        } catch (Exception e) {
            Log.e("SF", "Backup Close throw " + e+" "+e.getMessage());
            return false;
        }
    }

    public String getFileName() {
        return entryName;
    }

    /**
     * Chooses a file when zipOutput is null and a zip entry otherwise, then creates the serializer
     * every other write method uses. Returns false if either step fails.
     */
    public boolean open(String formName) {

        try {
            if ( zipOutput == null ){
                if (!createFile(formName))
                    return false;
            } else if ( !openZipEntry(formName) ) {
                return false;
            }
            serializer = Xml.newSerializer();
            serializer.setOutput(output, "UTF-8");
            serializer.startDocument("UTF-8", Boolean.TRUE);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            return true;
        } catch (Exception e) {
            Log.e("SF", "error occurred while creating xml file");
            return false;
        }

    }

    /**
     * Opens SailForm and Form, writes the Form attributes, then writes the children in this order:
     * updates, metaData, fields, processes, layouts. Only Form is closed here. Density and width
     * come from the activity's default display at export time.
     */
    public void writeForm(Activity activity, GroupAccess groupAccess, FormDb form) throws IOException {
        Cursor cursor = null;
        serializer.startTag(null, "SailForm");
        this.serializer.startTag(null, "Form");
        {
            writeAttribute("name", form.getFormName());
            this.serializer.attribute(null, "version", String.valueOf(14));
            this.serializer.attribute(null, "layout", "1");
            this.serializer.attribute(null, "flags", String.valueOf(form.getFlags()));
            this.serializer.attribute(null, "sync_id", form.getFormId());

            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            this.serializer.attribute(null, "density", String.valueOf(displayMetrics.density));
            this.serializer.attribute(null, "width", String.valueOf(displayMetrics.widthPixels));

            writeUpdates(form.getRows());
            writeMetaData(groupAccess, form.getFormId(), form.getMetaData());

            this.serializer.startTag(null, "fields");
            int count = 0;
            FormItemsDao formItemsDao = FormItemsDao.create(groupAccess);
            try {
                cursor = formItemsDao.queryAllByFormId(form.getFormId());
                while (cursor.moveToNext()) {
                    // The value in column 10 of the items query goes to FormItemsDao.isDeleted.
                    // Deleted items are not written but still count toward the flush below.
                    int deleteState = cursor.getInt(10);
                    if ( debugCursor ) Log.d(TAG, "WriteRecord "+count);
                    if ( !FormItemsDao.isDeleted(deleteState) )
                        writeRecord(groupAccess, form.getFormId(), cursor, "field", "col");
                    count++;
                    // Flushes after every 10 rows read, deleted or not: 25 rows give flushes after
                    // rows 10 and 20, and finishDocument flushes the rest.
                    if (count == 10) {
                        if ( debugCursor ) Log.d(TAG, "WriteRecord flush"+count);
                        serializer.flush();//flush every 10 entries
                        count = 0;
                    }
                    if ( debugCursor ) Log.d(TAG, "WriteRecord...Done"+count);
                }
            } finally {
                // Closing the cursor and releasing the DAO in finally still happens when
                // writeRecord throws partway through.
                if (cursor != null) {
                    cursor.close();
                }
                formItemsDao.release();
            }
            this.serializer.endTag(null, "fields");

            writeProcesses(groupAccess, form);
            writeLayouts(form);

            this.serializer.endTag(null, "Form");
        }
    }

    /**
     * Writes one layout element for each stored page layout with non-empty JSON. The guid, type
     * flags and title go in attributes and the JSON goes in the text.
     */
    private void writeLayouts(FormDb dao) throws IOException {
        serializer.startTag(null, "layouts");
        LayoutStore layoutDao = new LayoutStore(dao.getDatabaseManager());
        try {
            List<PageLayoutSet> list = layoutDao.listForForm(dao.getFormId());
            for (PageLayoutSet record : list) {
                String ref = record.getJsonText();
                if (!TextUtils.isEmpty(ref)) {
                    serializer.startTag(null, "layout");
                    serializer.attribute(null, "guid", record.getGuid());
                    serializer.attribute(null, "flags", String.valueOf(record.getType()));
                    writeAttribute("title", record.getTitle());
                    writeText(serializer, ref);
                    serializer.endTag(null, "layout");
                }
            }
        } finally {
            layoutDao.release();
        }
        serializer.endTag(null, "layouts");
    }

    /**
     * Writes one process element for each process listed for the form, with its JSON passed
     * through LinkUtils.updateLinkForBackup. A process whose rewritten JSON is empty still gets an
     * element with attributes and no text.
     */
    private void writeProcesses(GroupAccess groupAccess, FormDb dao) throws IOException {
        serializer.startTag(null, "processes");
        ProcessTable processTable = new ProcessTable(groupAccess);
        try {
            String key = dao.getFormId();
            List<ProcessingRecord> processes = processTable.listProcesses(key, false);
            for (ProcessingRecord process : processes) {
                serializer.startTag(null, "process");
                serializer.attribute(null, "guid", process.getName());
                writeAttribute("title", process.getGuid());
                serializer.attribute(null, "flags", String.valueOf(process.getStatus()));
                String ref = LinkUtils.updateLinkForBackup(groupAccess, key,process.getJson());
                if (!TextUtils.isEmpty(ref)) writeText(serializer, ref);
                serializer.endTag(null, "process");
            }
        } finally {
            processTable.release();
        }
        serializer.endTag(null, "processes");
    }

    /**
     * An encoded value goes under a prefixed name, so a title that needs encoding is written as
     * encodedtitle="...".
     */
    private void writeAttribute(String name, String text) throws IOException {
        if ( needsEncoding(text) ){
            String encoded = URLEncoder.encode(text,"UTF-8");
            serializer.attribute(null, "encoded"+name, encoded);
        } else {
            serializer.attribute(null, name, text);
        }
    }

    /**
     * When encoding is needed, encoded="true" is added to the enclosing element before the text,
     * so this must be called before that element gets any other content. URLEncoder turns "a b\n"
     * into "a+b%0A".
     */
    public static void writeText(XmlSerializer serializer, String text) throws IOException {
        if ( !needsEncoding(text) ){
            serializer.text(text);
        } else {
            serializer.attribute(null, "encoded", "true");
            try {
                String encoded = URLEncoder.encode(text,"UTF-8");
                serializer.text(encoded);
            } catch (UnsupportedEncodingException ignored) {}
        }
    }
    /**
     * A metaData element is always written; it is empty when there is no metadata or when the
     * event-command rewrite comes back empty.
     */
    private void writeMetaData(GroupAccess groupAccess, String formId, String metaData) throws IOException {
        serializer.startTag(null, "metaData");
        if (!TextUtils.isEmpty(metaData)) {
            String data = LinkUtils.updateEventCommands(groupAccess, formId, metaData);
            if (!TextUtils.isEmpty(data) )
                writeText(serializer, data);
        }
        serializer.endTag(null, "metaData");
    }
    /**
     * The version attribute goes before the text because XmlSerializer needs attributes before
     * content.
     */
    private void writeUpdates(FormSyncState rows) throws IOException {
        serializer.startTag(null, "updates");
        serializer.attribute(null, "version", String.valueOf(rows.getVersion()));
        String updates = rows.toJsonString();
        if (!TextUtils.isEmpty(updates)) writeText(serializer, updates);
        serializer.endTag(null, "updates");
    }



    private XmlSerializer serializer;

    /**
     * Hands this writer's serializer to FormDb for record output, so open must have succeeded
     * first.
     */
    public boolean runExport(FormDb formDb, GroupAccess groupAccess, BehaviorSubject<ProgressEvent> itemLoadSubscriber) {
        return formDb.writeRecords(serializer, groupAccess, itemLoadSubscriber);
    }

    /**
     * Writes one report element for the cursor's current row, skipping column 0 and null columns.
     * Values in columns 4, 7, 10, 13 and 14 through 19 go through the matching LinkUtils mapping
     * first. A value that is empty after mapping is left out entirely. Any exception is logged and
     * gives false.
     */
    public boolean writeReportRow(GroupAccess groupAccess, Cursor cursor, String fieldTag, String formId) {
        try {
            this.serializer.startTag(null,"report");
                String [] cols = cursor.getColumnNames();
                for ( int i = 0; i < cols.length; i++) {
                    if ( cursor.isNull(i) || i == 0 ) continue;
                    String value = cursor.getString(i);
                    switch (i) {
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                            // need to map sync ids to the real formId here
                            value = LinkUtils.convertReferenceArray(groupAccess,value,formId);
                            break;
                        case 4:
                        case 7:
                        case 10:
                            value = LinkUtils.fixupReference(groupAccess, value, formId);
                            break;
                        case 13:
                            value = LinkUtils.mapWhereKeys(groupAccess, value, formId);
                            break;
                        case 18:
                            value = LinkUtils.fixupChartKeys(groupAccess, value, formId);
                            break;
                        case 19:
                            value = LinkUtils.fixupColumns(groupAccess, value, formId);
                            break;
                    }
                    if ( !TextUtils.isEmpty(value)){
                        serializer.startTag(null,fieldTag);
                        writeAttribute("name", cols[i]);
                        writeText(serializer,value);
                        serializer.endTag(null, fieldTag);
                    }
                }
            this.serializer.endTag(null, "report");
            return true;
        } catch (Exception e){
            e.printStackTrace();
            Log.d("SF", "Writing Report "+e.getMessage());
            return false;
        }
    }

    /**
     * Writes a reports element for the form's non-special sort entries. A null cursor writes no
     * reports element and returns true. The first failed row makes it return false at once, and
     * the finally block still closes the cursor and releases the store.
     */
    public boolean writeReports(GroupAccess groupAccess, String formId) throws IOException {
        Cursor cursor=null;
        ListSortStore sortStore = ListSortStore.open(groupAccess);
        try {
            cursor = sortStore.queryNonSpecial(formId);
            if ( cursor != null ){
                serializer.startTag(null, "reports");
                while ( cursor.moveToNext() )
                    if ( !writeReportRow(groupAccess, cursor, "col", formId) ) return false;
                serializer.endTag(null, "reports");

            }
        } finally {
            if ( cursor != null )
                cursor.close();
            sortStore.release();
        }
        return true;
    }

}
