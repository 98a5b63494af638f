/*
 * Base for form entries that are bound to one database column and may carry connection rules. The
 * constructor builds the column object through createField. When the open mode loads fully,
 * applyPending rebuilds the rules from the item's link JSON. That rebuild records whether any rule
 * is required and which single-value rule is primary, and it installs a listener that re-applies
 * rules needing one. checkChanged then uses the required flag to reject the entry while a required
 * link has no current record, and getIndex exposes the connection icon chosen for a primary link.
 * Most other accessors forward to the column or the item definition.
 */
package com.garvalio.entry;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garvalio.DrawableIds;
import com.garvalio.data.DbSession;
import com.garvalio.data.GroupContext;
import com.garvalio.data.QuerySource;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.entry.FormDataSet.LoadMode;
import com.garvalio.entry.FormDataSet.OpenMode;
import com.garvalio.entry.format.EntryFormat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ItemEntryDataSet extends BaseField
{

  /**
   * True when at least one loaded rule's type is required; when false, checkChanged skips the rule
   * scan.
   */
  protected boolean hasRequired;
  /**
   * The first single-value rule found while loading; removeRule can clear it.
   */
  protected ConnectionLink primaryConnection;
  /**
   * -1 means no icon; it becomes the connection drawable once a single-value rule is loaded.
   */
  protected int iconResId = -1;

  public ItemEntryDataSet(FormDbItem fieldDef, FormDataSet parentControl)
  {
    super(fieldDef, parentControl);
    // The column object is created during construction, before any loading or rule setup.
    field = createField();
  }

  /**
   * All rule state is reset first, so a reload never keeps rules, the required flag or the icon
   * from earlier; null JSON leaves everything cleared.
   */
  private void loadConnections(final GroupContext group, JSONObject linksData)
  {
    if (rules != null)
      rules.clear();
    hasRequired = false;
    primaryConnection = null;
    iconResId = -1;
    if (linksData != null)
    {
      try
      {
        // A missing or malformed array throws JSONException, which is logged below; rules added
        // before the failure stay in place.
        JSONArray sdata = linksData.getJSONArray("connection");
        int sLen = sdata.length();
        boolean anySingle = false;
        for (int j = 0; j < sLen; j++)
        {
          JSONObject nextData = sdata.getJSONObject(j);
          ConnectionLink updateEx = ConnectionLink.fromOwner(fieldDef, nextData, ConnectionLink.LinkScope.ADD_TO_CONNECTION_FORM, false, "__from() loadConnections");
          // fromOwner can return null, and such entries are skipped.
          if (updateEx != null)
          {
            if (rules == null)
              rules = new ArrayList<>();
            if (!hasRequired && updateEx.getType().isRequired())
              hasRequired = true;
            // Only one listener is created even when several rules need one, and it walks the
            // whole rule list on each update.
            if (uiListener == null && updateEx.getType().needsListener())
              uiListener = new UiListener()
              {
                @Override
                public void onUpdate(UpdateMode mode)
                {
                  // Opens a session for the group and applies each rule that needs a listener
                  // against the current form id. It then closes the session under the same tag.
                  DbSession holder = group.groupAccess.getFormAccess(getClass().getSimpleName());
                  SQLiteDatabase db = holder.getDb();
                  for (ConnectionLink updateEx : rules)
                  {
                    if (updateEx.getType().needsListener())
                      updateEx.applyAndSave(group, mode, db, dataSet, dataSet.getFormIdValue(),
                        0, "loadConnections");
                  }
                  holder.close(getClass().getSimpleName());

                }
              };
            rules.add(updateEx);
            // Only the first single-value rule becomes primary; with rules [multi, single A,
            // single B], A is primary.
            if (primaryConnection == null && updateEx.isSingleValue())
            {
              primaryConnection = updateEx;
              anySingle = true;
            }
          }
        }
        if (anySingle)
          iconResId = DrawableIds.ic_connection;
      } catch (JSONException jex)
      {
        Log.d("SF", "ItemEntryDataSet.loadConnections " + jex.getMessage());
      }
    }
  }

  @Override
  protected void removeRule(ConnectionLink rule)
  {
    // Only the primary reference and the icon are dropped; the rule stays in rules and hasRequired
    // is not recomputed.
    if (rule == primaryConnection)
    {
      primaryConnection = null;
      iconResId = -1;
    }
  }

  @Override
  public int getIndex()
  {
    return iconResId;
  }

  @Override
  public void updateField(GroupContext group)
  {
    // Forces the entry visible before the definition applies its defaults to it.
    visible = true;
    fieldDef.applyDefaults(group, this);
  }

  @Override
  public EntryFormat getWidget()
  {
    return field.getFormat();
  }

  @Override
  protected boolean isDefaultable()
  {
    return fieldDef.isLocked();
  }

  @Override
  public boolean checkChanged(GroupContext group)
  {
    // Without required rules the entry always passes, and with them a null column value passes at
    // once. Otherwise the first required link with no current record marks the entry invalid and
    // fails the check.
    if (hasRequired)
    {
      if (field.isNull())
        return true;
      for (ConnectionLink link : rules)
      {
        if (link.getType().isRequired() && !link.hasCurrentRecord())
        {
          setInvalid(group, true);

          return false;
        }
      }
    }
    return true;
  }

  @Override
  public String getFormatText()
  {
    return field.getRawValue();
  }

  public ConnectionLink getPrimaryConnection()
  {
    return primaryConnection;
  }

  @Override
  public boolean hasPendingChanges()
  {
    return false;
  }

  @Override
  public String getPlaceholder()
  {
    return field.getSubtitle();
  }

  @Override
  public String getRawText()
  {
    return field.getColumnName();
  }

  @Override
  public String getExportText()
  {
    // A null column value exports as an empty string rather than a formatted value.
    return field.isNull() ? "" : field.getFormattedValue();
  }

  @Override
  public boolean isNumericOnly()
  {
    return fieldDef.isTempEntry();
  }

  @Override
  public void applyPending(GroupContext group, OpenMode mode)
  {
    // Rules are rebuilt only when the open mode loads fully; other modes keep the current rule
    // state.
    if (mode.loadsFully)
      loadConnections(group, fieldDef.getLinkData());
  }

  @Override
  public void appendErrors(List<QuerySource> results, LoadMode loadmode, boolean requirePresent, StringBuilder sb)
  {
    // The column's SQL builder, built with sb, is added whatever the load mode or requirePresent.
    results.add(field.createSqlBuilder(sb));
  }

  @Override
  protected DbFormat createField()
  {
    // The column comes from the item's format and number format, and is addressed by the form's
    // table name plus the item's database name and name.
    return fieldDef.getFormat().createColumn(this, fieldDef.getNumberFormat(), fieldDef.getForm().getTableName(), fieldDef.getDbName(), fieldDef.getName());
  }

  @Override
  protected boolean isDisabledBy(boolean isNew)
  {
    // Write-once items are disabled only for new records.
    return fieldDef.isWriteOnce() && isNew;
  }

  @Override
  public void resetRecord(GroupContext group)
  {

  }

  @Override
  public void onChanged(GroupContext group, UpdateMode mode)
  {

  }

  @Override
  public boolean isBlank()
  {
    return false;
  }

  @Override
  public void collectAttachments(GroupContext group, ArrayList<String> attachments, boolean includeChildren)
  {

  }

  @Override
  public boolean isTextField()
  {
    return false;
  }

  @Override
  public String getDefaultValue()
  {
    return fieldDef.getDbName();
  }

  @Override
  public boolean isActive()
  {
    return false;
  }

  @Override
  public boolean isCalculated()
  {
    return fieldDef.hasEquations();
  }

  @Override
  public boolean isReadOnlyField()
  {
    return true;
  }

  @Override
  public void release()
  {
  }
}
