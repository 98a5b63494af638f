/*
 * An entry backed by a column whose loading, saving, listing and exporting follow its format.
 * fillRecords routes a cursor into the main column or a secondary column by record target, and
 * saveRecord keeps an existing alarm in step with a timestamp value. createListBox builds a pick
 * list with the current values selected. createSearchSource supplies prefix suggestions drawn from
 * other rows of the same table, and exportFile writes the column's bytes as one zip entry.
 */
package com.garvalio.entry;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.garvalio.adapters.AsyncSearch;
import com.garvalio.common.SailUtils;
import com.garvalio.data.AlarmStore;
import com.garvalio.data.DbSession;
import com.garvalio.database.DatabaseManager;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.entry.FormDataSet.LoadMode;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.FieldSummary;
import com.garvalio.views.listBox.ListBoxContent;
import com.garvalio.views.listBox.ListBoxItem;
import com.garvalio.views.listBox.ListBoxTextItem;
import com.garvalio.views.listBox.ListItemsListBoxContent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PictureEntryDataSet extends ItemEntryDataSet
{

  public PictureEntryDataSet(FormDbItem fieldDef, FormDataSet parentControl)
  {
    super(fieldDef, parentControl);
  }

  @Override
  public void fillRecords(SQLiteDatabase db, Cursor cursor, RecordTarget target, LoadMode mode)
  {
    switch (target)
    {
      // The current record loads with pictures only when the load mode asks for them; otherwise
      // loadValue is used.
      case CUR_REC:
        if (mode.loadsPictures)
          field.loadFromCursor(db, cursor);
        else
          field.loadValue(db, cursor);
        break;
      // LAST_REC and CLEAR_LAST touch only the secondary column and leave the main value alone.
      case LAST_REC:
        getSecondaryField().loadValue(db, cursor);
        break;
      case CLEAR_LAST:
        getSecondaryField().initialize();
        break;
    }
  }

  @Override
  protected void saveRecord(Context context, long recId)
  {
    // Only the two timestamp formats have a save step; every other format saves nothing here.
    switch (getWidget())
    {
      case FORMAT_TIMESTAMP:
      case FORMAT_TIMESTAMP24:
      {
        // Nothing happens unless an alarm already exists for this record, description and name; no
        // alarm is created here.
        AlarmStore.Alarm alarm = AlarmStore.find(context, recId, getDescription(), getName());
        if (alarm != null)
        {
          Long timeStamp = field.toLong();
          if (timeStamp != null)
          {
            // The cutoff is in seconds, now plus 2. With now at 1000 s, a stored 1001 deletes the
            // alarm, while 1005 reschedules it at 1005000 ms.
            long cutoff = ((System.currentTimeMillis() / 1000L) + 2);
            if (timeStamp < cutoff)              // time is not (sufficiently) in the future
              AlarmStore.delete(context, alarm);
            else
            {
              alarm.setTime(timeStamp * 1000L);
              AlarmStore.save(context, alarm);
            }
          }
        }
      }
      break;
    }
  }

  @Override
  public ListBoxContent createListBox(boolean bSinglePick)
  {
    ListItemsListBoxContent content = ListItemsListBoxContent.create(getFieldDef().getListItems(false), false);
    DbFormat format = getField();
    List<Integer> selectedItems = null;
    // An empty column preselects only in single-pick mode, using getIndexes. Otherwise the stored
    // comma list, such as "a,b", is mapped to the positions of a and b.
    if (format.isNull())
    {
      if (bSinglePick)
        selectedItems = getIndexes();
    } else
      selectedItems = content.indicesOf(SailUtils.splitCommaList(format.getFormattedValue()));
    // The selection is cleared first so that only the computed positions end up selected;
    // selectedItems can still be null here.
    content.clearSelection();
    content.selectPositions(selectedItems);
    return content;
  }

  @Override
  public FieldSummary getSummary()
  {
    return fieldDef.getNumberFormat();
  }

  public AsyncSearch.SuggestionProvider createSearchSource()
  {
    // One parameter array is shared by every suggest call and is overwritten on each call.
    final String[] parameters = new String[2];
    String[] fieldname = new String[]{fieldDef.getQuotedName()};
    // Excludes the row being edited and matches values that start with the typed text.
    final String selection = "_id != ? AND " + fieldDef.getQuotedName() + " like ?";
    final String sortOrder = fieldDef.getQuotedName() + " ASC";
    // A separate column object decodes each result row, so the entry's own value is untouched.
    final DbFormat tempField = createField();
    AsyncSearch.SuggestionProvider source = new AsyncSearch.SuggestionProvider()
    {

      @Override
      public List<? extends ListBoxItem> suggest(CharSequence input)
      {
        DbSession holder = DatabaseManager.getInstance().defaultHolder().acquireHandle(getClass().getSimpleName());
        SQLiteDatabase db = holder.getDb();
        Cursor cursor = null;
        List<ListBoxItem> suggestions;
        try
        {
          parameters[0] = String.valueOf(dataSet.getRecId());
          // Appending % makes LIKE a prefix match, so typing "ab" matches "abc".
          parameters[1] = input.toString() + "%";

          // The leading true requests distinct values, so a repeated value appears once, in
          // ascending order.
          cursor = db.query(true, dataSet.getTable(), fieldname, selection, parameters, null, null, sortOrder, null);
          // A null cursor yields null, and the finally block still closes the session.
          if (cursor == null)
            return null;
          suggestions = new ArrayList<>();
          while (cursor.moveToNext())
          {
            // Reads column 0, the only column requested.
            tempField.loadColumn(db, cursor, 0);
            if (!tempField.isNull())
            {
              // Null values are skipped, and text passes through sanitizeTabs before it is listed.
              String text = SailUtils.sanitizeTabs(tempField.getFormattedValue());
              suggestions.add(new ListBoxTextItem(text, false, false));
            }
          }
        } finally
        {
          if (cursor != null)
            cursor.close();
          holder.close(getClass().getSimpleName());
        }
        return suggestions;
      }
    };
    return source;
  }

  @Override
  public boolean isSearchable()
  {
    // Search suggestions are offered only for the picture format.
    return fieldDef.getFormat() == EntryFormat.FORMAT_PICTURE;
  }

  @Override
  public boolean isDirty()
  {
    return (field != null && field.getFormat().hasActivity());
  }

  @Override
  public boolean isFilled()
  {
    // Filled only means a column object exists, not that it holds a value.
    return field != null;
  }

  @Override
  public boolean isNumeric()
  {
    return true;
  }

  /**
   * Unlike the other flags, this one also checks the column's storage type as well as its format.
   */
  @Override
  public boolean isOptional()
  {
    // Optional only when a field exists and its format is hidden, decimal (REAL) or FORMAT_INT.
    return (field != null) && (field.getFormat().isHidden() || field.type == DbFormat.DataType.REAL || field.getFormat() == EntryFormat.FORMAT_INT);
  }

  @Override
  public void clearValue()
  {
    // Marks the column clean rather than erasing its value.
    if (field != null)
      field.markClean();
  }

  @Override
  public String exportFile(Context context, ZipOutputStream zos, String filename) throws IOException
  {
    // When the column holds no bytes, nothing is written and null is returned.
    byte[] data = field.getBlobData();
    if (data != null)
    {
      String name = field.getDisplayValue(context);
      if (!TextUtils.isEmpty(name))
      {
        // A leading "/external/" (10 characters) or a single "/" is stripped, so
        // "/external/img/p1" becomes "img/p1.jpg".
        if (name.startsWith("/external/"))
          name = name.substring(10);
        else if (name.startsWith("/"))
          name = name.substring(1);
        // The display name replaces the caller's filename only when it is not empty.
        filename = name;
        if (!filename.endsWith(".jpg"))
          filename += ".jpg";
      }
      zos.putNextEntry(new ZipEntry(filename));
      zos.write(data);
      zos.closeEntry();
      return filename;
    }
    return null;
  }
}
