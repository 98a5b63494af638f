/*
 * Models one saved list view of a form: a title, a stable sync id, three sort-slot column keys
 * with an integer flag each, an optional JSON filter, and the QueryBuilder built from them. A new
 * instance gets a random sync id and id -1. Instances also come from a copy or a ListSortStore
 * cursor row, whose column layout the constructor and applyCursorRow both rely on. load or
 * fromFormInstance must build the query before runQuery hands it to CursorManager. save writes the
 * row on a background thread. The static applyCursorRow works directly on a stored row, resolving
 * column references and pushing pin and sort direction onto ReportColumns.
 */
package com.garvalio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.common.ThreadManager;
import com.garvalio.database.DbUtils;
import com.garvalio.database.FormStore;
import com.garvalio.database.ListSortStore;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.items.LinkUtils;
import com.garvalio.report.ReportColumn;
import com.garvalio.views.ListTabView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedQuery {
    /**
     * Null until buildForm runs through load or fromFormInstance.
     */
    private QueryBuilder writer;
    /**
     * -1 until saveOrInsert returns the stored row id.
     */
    private long id;
    private final String syncId;
    private final String formId;
    private String title;
    /**
     * Slot i holds the column key for sort priority i + 1, and the flag in the same slot of
     * directions marks it pinned when it equals 1.
     */
    private String[] columns=new String[3];
    private int[] directions=new int[3];
    private JSONObject where;

    public SavedQuery(String formId) {
        id=-1;
        this.formId = formId;
        syncId= UUID.randomUUID().toString();
    }

    /**
     * Gets a fresh sync id and id -1, so saving the copy inserts a new row. The column arrays and
     * the where object are shared by reference with base, so setColumn on either instance changes
     * both.
     */
    public SavedQuery(SavedQuery base) {
        this(base.getFormId());
        title=base.getTitle();
        columns=base.columns;
        directions=base.directions;
        where=base.where;
    }

    /**
     * Expects the cursor layout id(0), sync id(1), title(3), slot key/flag pairs at 4/5, 7/8 and
     * 10/11, and the where JSON at 13. Unparsable JSON is logged and leaves where null.
     */
    public SavedQuery(Cursor c, String formId) {
        this.id= c.getLong(0);
        this.title=c.getString(3);
        this.syncId=c.getString(1);
        this.formId = formId;
        String whereStr=c.getString(13);
        if (!TextUtils.isEmpty(whereStr)) {
            try {
                where = new JSONObject(whereStr);
            } catch (JSONException e) {
                Log.d("SF","Query "+e.getMessage());
            }
        }
        readColumn(c,0,4,5);
        readColumn(c,1,7,8);
        readColumn(c,2,10,11);

    }
    /**
     * Returns null when no stored query matches sysId and formId; otherwise the query is built
     * before it is returned.
     */
    public static SavedQuery open(GroupContext gContext, final String sysId, String formId, final String filter, String sortField, FormDataSet.LoadMode formDb) {
        SavedQuery query=ListSortStore.findItem(gContext.groupAccess,sysId,formId);
        if (query!=null) {
            query.load(gContext, sysId, filter, sortField, formDb);
        }
        return query;
    }
    /**
     * index must be 0 to 2; any other index throws ArrayIndexOutOfBoundsException.
     */
    public void setColumn(int index,String col,int direc){
        columns[index]=col;
        directions[index]=direc;
    }
    private void readColumn(Cursor c,int index,int nameIndex,int directionIndex) {
        columns[index]=c.getString(nameIndex);
        directions[index] =c.getInt(directionIndex);
    }
    /**
     * The first slot whose key matches sets the sort position and pin. For example, with columns
     * {"b","a",null} and key "a", the column becomes sorted at position 2 and is pinned if
     * directions[1] is 1. A column matching no slot is reset to unsorted with position 0.
     */
    private  void applyColumnState(ReportColumn rc){
        String key=rc.getKey();
        for (int i = 0; i < 3; i++) {
            if (key.equals(columns[i])) {
                rc.setSorted(true, i + 1);
                rc.setPinned(directions[i] == 1);
                return;
            }
        }
        rc.setSorted(false,0);

    }
    /**
     * Collects the columns with a positive sort index and orders them ascending, so indices 3, 1,
     * 2 produce the order 1, 2, 3. sortColArr stays null when none are sorted. The filter is added
     * only after the base query is built.
     */
    private  void buildForm(FormDataSet form, ReportColumn[] rc, String filter, String sortField, FormDataSet.LoadMode formDb){
        List<ReportColumn> sortCols=null;

        for (ReportColumn col:rc){
            if (col.getSortIndex()>0) {
                if (sortCols==null) sortCols=new ArrayList<>();
                sortCols.add(col);
            }
        }
        ReportColumn[] sortColArr=null;
        if (sortCols!=null) {
            Collections.sort(sortCols, new Comparator<ReportColumn>() {
                @Override
                public int compare(ReportColumn a, ReportColumn b){
                    return a.getSortIndex()-b.getSortIndex();
                }
            });
            sortColArr=new ReportColumn[sortCols.size()];
            sortCols.toArray(sortColArr);
        }
        writer=new QueryBuilder(false);
        writer.buildSimpleQuery(form,rc,sortColArr,sortField,formDb);
        writer.addWhereCondition(filter );

    }

    public void applyAll(ReportColumn[] rcList){
        for (ReportColumn rc:rcList){
            applyColumnState(rc);
        }
    }

    public String getFormId() {
        return formId;
    }
    public String getSyncId() {
        return syncId;
    }

    /**
     * Combines the column keys, the flags and the string of where's nested "where" object. Title
     * and ids are left out, and a where without that key contributes nothing.
     */
    @Override
    public int hashCode() {
        int result= Arrays.hashCode(columns);
        result=31* result+Arrays.hashCode(directions);
        if (where!=null) {
            try {
                result=31* result+where.getJSONObject("where").toString().hashCode();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Builds the query without calling applyAll, so the sort order comes from whatever sort
     * indices the report columns already carry.
     */
    public static SavedQuery fromFormInstance(Context context, FormDataSet f, FormDataSet.LoadMode formDb){
        SavedQuery q=new SavedQuery(f.getFormName());
        List<ReportColumn> cLinks=f.getReportItems();
        ReportColumn[] allCrossLinks=new ReportColumn[cLinks.size()];
        cLinks.toArray(allCrossLinks);
        allCrossLinks=ReportColumn.wrapAll(allCrossLinks, f);
        q.buildForm(f, allCrossLinks, QueryBuilder.EMPTY_ALIAS,QueryBuilder.EMPTY_FROM, formDb);
        return q;
    }
    public JSONObject  getWhere(){
        return where;
    }
    public void setWhere(JSONObject w){
        where=w;
    }
    /**
     * Needs writer from a prior load or fromFormInstance.
     */
    public CursorHolder runQuery(GroupAccess gAccess,String sysId){
        return CursorManager.getInstance().createHolder(gAccess,writer, sysId);
    }

    /**
     * The order is fixed: sort and pin state is applied to the raw report columns, those same
     * columns go to ReportColumn.saveWhere with the stored where, and only then are they wrapped
     * for the record and built into the query.
     */
    public QueryBuilder load(GroupContext gContext, String sysId, String filter, String sortField, FormDataSet.LoadMode formDb) {
        FormDb parent=FormManager.getInstance().loadSetup(gContext,sysId);
        FormDataSet f2= parent.openRecord(gContext,FormDataSet.OpenMode.OPEN_FULLY_NO_ERRORS,FormManager.defaultList,"Query");
        List<ReportColumn> cLinks=f2.getReportItems();
        ReportColumn[] allCrossLinks=new ReportColumn[cLinks.size()];
        cLinks.toArray(allCrossLinks);
        applyAll(allCrossLinks);
        ContentValues cv=new ContentValues();

        ReportColumn.saveWhere(gContext.groupAccess,getWhere(),allCrossLinks,sysId,parent.getTableName(),new ArrayList<String>(), FormStore.getNameResolver(),cv);
        ReportColumn[] rcForSet=ReportColumn.wrapAll(allCrossLinks,f2);
        buildForm(f2, rcForSet, filter,sortField, formDb);
        return writer;
    }

    public void save(GroupAccess groupAccess) {
        // A query with no title cannot be saved; this is checked on the caller's thread before
        // anything is queued.
        if (TextUtils.isEmpty(title)) throw new IllegalStateException("Not title for Query");

        // Stored off the calling thread; the row id is updated once the write finishes
        ThreadManager.getInstance().
                execute( new Runnable() {
                    @Override
                    public void run() {
                        // Fields are read when the task runs, not when save is called, so changes
                        // made in between are the ones written.
                        ContentValues cv=new ContentValues();
                        cv.put("_sync_id",syncId);
                        cv.put("_default", 5);
                        cv.put("formid",formId);
                        cv.put("title",title);
                        DbUtils.putStringOrNull(cv,"_where",(where!=null)?where.toString():null);
                        DbUtils.putStringOrNull(cv,"col1",columns[0]);
                        cv.put("dir1",directions[0]);
                        DbUtils.putStringOrNull(cv,"col2",columns[1]);
                        cv.put("dir2",directions[1]);
                        DbUtils.putStringOrNull(cv,"col3",columns[2]);
                        cv.put("dir3",directions[2]);
                        id=ListSortStore.saveOrInsert(groupAccess,id,cv);
                    }
                });
    }
    /**
     * Resolves the three stored slot keys and puts each successful one into cv. Unless linkOnly is
     * set, it pins and ranks matching columns 1 to 3 from the flags at 5, 8 and 11. Sort direction
     * always comes from the ordinals at 6, 9 and 12, and an ordinal outside SortUnit.values()
     * throws ArrayIndexOutOfBoundsException.
     */
    public static void applyCursorRow(Cursor c, GroupAccess gAccess, ReportColumn[] rc, boolean linkOnly, ContentValues cv, String sysId, String dbName, ArrayList<String> errors, LinkUtils.FormResolver resolver) {
        String[] out=new String[1];
        String firstCol=putColumnValue(gAccess,out, c, 4, "col1", cv, sysId, dbName, errors, resolver);
        String secondCol=putColumnValue(gAccess,out, c, 7, "col2",cv, sysId, dbName, errors, resolver);
        String thirdCol=putColumnValue(gAccess,out, c, 10, "col3",cv, sysId, dbName, errors, resolver);
        if (!linkOnly) {
            setVisibleFlag(rc,firstCol,1,c.getInt(5)==1);
            setVisibleFlag(rc,secondCol,2,c.getInt(8)==1);
            setVisibleFlag(rc,thirdCol,3,c.getInt(11)==1);
        }
        applySortOrder(rc,firstCol,ListTabView.SortUnit.values()[c.getInt(6)]);
        applySortOrder(rc,secondCol,ListTabView.SortUnit.values()[c.getInt(9)]);
        applySortOrder(rc,thirdCol, ListTabView.SortUnit.values()[c.getInt(12)]);
    }
    /**
     * buff is cleared first so a null cell returns null. The method returns whatever buff[0] holds
     * after resolveColumnReference, whether or not it succeeded, but only a successful resolution
     * puts the value into cv.
     */
    private static String putColumnValue(GroupAccess gAccess,String[] buff,Cursor c, int colIndex, String cName, ContentValues cv, String sysId, String dbName, ArrayList<String> errors, LinkUtils.FormResolver resolver) {
        buff[0]=null;
        if (!c.isNull(colIndex)) {
            buff[0]=c.getString(colIndex);
            if (LinkUtils.resolveColumnReference(gAccess, buff, sysId, dbName, errors, resolver)) {
                cv.put(cName, buff[0]);
            }
        }
        return buff[0];
    }

    /**
     * Stops at the first column with the key, and changes it only if that column is optional.
     */
    private static void applySortOrder(ReportColumn[] rc, String keyCol, ListTabView.SortUnit direction) {
        if (!TextUtils.isEmpty(keyCol)) {
            for (ReportColumn col:rc){
                if (keyCol.equals(col.getKey())) {
                    if (col.isOptional()){
                        col.setSortDirection(direction);
                    }
                    break;
                }
            }
        }
    }

    /**
     * num is the 1-based sort position that the pinned optional column receives.
     */
    private static void setVisibleFlag(ReportColumn[] rc, String keyCol, int num, boolean flag) {
        if (!TextUtils.isEmpty(keyCol)) {
            for (ReportColumn col:rc){
                if (keyCol.equals(col.getKey())) {
                    if (col.isOptional()){
                        col.setPinned(flag);
                        col.setSorted(true,num);
                    }
                    break;
                }
            }
        }
    }
}
