/*
 * An item entry that stores no data of its own. Loading only reinitializes its field, and the
 * summary comes straight from that field. Saving, clearing and exporting do nothing, every state
 * query answers false, and no pick list is offered.
 */
package com.garvalio.entry;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvalio.data.item.FormDbItem;
import com.garvalio.entry.FormDataSet.LoadMode;
import com.garvalio.entry.format.FieldSummary;
import com.garvalio.views.listBox.ListBoxContent;

import java.util.zip.ZipOutputStream;

public class EmptyEntryDataSet extends ItemEntryDataSet
{

  public EmptyEntryDataSet(FormDbItem itemDef, FormDataSet parentControl)
  {
    super(itemDef, parentControl);
  }

  @Override
  public void fillRecords(SQLiteDatabase db, Cursor cursor, RecordTarget target, LoadMode mode)
  {
    // Whatever the cursor, target or mode, no column is read; the field is just reset.
    field.initialize();
  }

  @Override
  public FieldSummary getSummary()
  {
    return field.getFieldSummary();
  }

  @Override
  protected void saveRecord(Context context, long recId)
  {

  }

  @Override
  public ListBoxContent createListBox(boolean bSinglePick)
  {
    // Null means this entry offers no pick list.
    return null;
  }

  @Override
  public boolean isSearchable()
  {
    return false;
  }

  @Override
  public boolean isDirty()
  {
    return false;
  }

  @Override
  public boolean isFilled()
  {
    return false;
  }

  @Override
  public boolean isNumeric()
  {
    return false;
  }

  @Override
  public boolean isOptional()
  {
    return false;
  }

  @Override
  public void clearValue()
  {

  }

  @Override
  public String exportFile(Context context, ZipOutputStream zos, String filename) {
    // No zip entry is written, so null is returned, which is what the picture entry returns when
    // it has no bytes.
    return null;
  }
}
