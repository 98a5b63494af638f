/*
 * Lets the user build an ordered list of fixed values for a field, each with a default flag. The
 * list goes back to the caller as a JSON array of objects with keys "N" (name) and "D" (default).
 * onCreate parses the "listvalues" extra into ValueAdapter, keeping only names that the field's
 * DbFormat formats to a non-empty value. The user adds values through the filter editor, taps a
 * row to pull it back into the editor, long-presses to drag, sorts, or toggles defaults. Saving,
 * or the discard check, goes through getListValuesString, which first adds any text still in the
 * editor and then serializes the list, normalized for the current select mode. In limited mode the
 * list settings are hidden and never count as changed.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.EventBus;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupContext;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.views.DraggingListView;
import com.garvalio.views.ListViewGroup;
import com.garvalio.views.MaterialListView;
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.Tip;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles making of a list of pre-determined values
 */
public class ListValuesAct extends BasePermissionActivity implements PopupViewLayout.LayoutListener
{
   /**
    * Request code for the save-or-ignore prompt; onActivityResult acts only on this code.
    */
   private static final int REQUEST_CONFIRM = 1;

   /**
    * Formatter for the field's entry type, reused for every value: a value is written into it
    * silently and read back through getFormattedValue, so loaded and typed names are checked the
    * same way.
    */
   private DbFormat           dataStore;
   private EntryFormat        entryType;
   private EditText           filterValueEdit;
   /**
    * limited comes from the launch intent and hides the settings groups; isMultiSelect reads
    * multiSelect only when limited is set, and otherwise the multi-select checkbox decides.
    */
   private boolean            limited, multiSelect;
   private MaterialListView   listView;
   private ValueAdapter       adapter;
   private GroupContext       accessContext;
   /**
    * Raw "listvalues" extra as received, kept so confirmDiscardChanges can compare the edited list
    * against it.
    */
   private String             initialValue;
   /**
    * Long-press event whose group is still highlighted; pendingClearRunnable clears it at the
    * start of the next list event.
    */
   private ListViewGroup.ExpandEvent pendingEvent;
   /**
    * Counter for ValueItem ids; each new item takes the current value and increments it, so ids
    * are unique within one activity instance and serve as the adapter's stable ids.
    */
   private long               nextItemId;

   /**
    * Called directly, not posted: fades the group of the last long-pressed row and forgets the
    * event, and does nothing when none is pending.
    */
   private Runnable pendingClearRunnable = new Runnable() {
      @Override public void run()
      {
         if (pendingEvent != null)
         {
            pendingEvent.getGroup().fadeIfActive();
            pendingEvent = null; }
      }};

   /**
    * Full-mode launch intent carrying the entry type as its enum name plus the initial settings
    * checkboxes; onCreate reads the starting list from the "listvalues" extra, which neither
    * builder sets.
    */
   static public Intent buildIntent(GroupContext access, EntryFormat fieldType, String fieldName, boolean multiSelect,
                                       boolean showClear, boolean allowEdit, boolean lastDefault)
   {
      Intent intent = access.newIntent(ListValuesAct.class);
      intent.putExtra("entryType", fieldType.toString());
      intent.putExtra("item.displayName", fieldName);
      intent.putExtra("multiSelect", multiSelect);
      intent.putExtra("listClear", showClear);
      intent.putExtra("listEdit", allowEdit);
      intent.putExtra("lastDefault", lastDefault);
      return intent;
   }

   /**
    * Builds the Intent which will launch this activity in limited mode.
    */
   static public Intent buildLimitedIntent(GroupContext access, boolean limited, EntryFormat fieldType, String idname,
                                                String fieldName, boolean multiSelect)
   {
      Intent intent = access.newIntent(ListValuesAct.class);
      intent.putExtra("limited", limited);
      intent.putExtra("entryType", fieldType.toString());
      intent.putExtra("item.name", idname);
      intent.putExtra("item.displayName", fieldName);
      intent.putExtra("multiSelect", multiSelect);
      return intent;
   }

   /**
    * Adapter with a single observer over items; each ValueItem is tagged onto its row views so the
    * click handlers and tap events can find it. The drag callbacks reorder items without notifying
    * the observer.
    */
   private class ValueAdapter implements DraggingListView.DragListAdapter
   {
      ArrayList<ValueItem> items = new ArrayList<ValueItem>();

      /**
       * Compares by name only and skips x itself by identity, so an item never counts as its own
       * duplicate.
       */
      private boolean containsDuplicate(ValueItem x, ArrayList<ValueItem> list)
      {
         for (ValueItem y : list)
            if (x != y && x.name.equals(y.name))
               return true;
         return false;
      }

      /**
       * Single-select allows duplicates, and a new default clears the flag on every existing item
       * so at most one stays default. Multi-select drops an item whose name is already present,
       * default flag included.
       */
      public void addItem(ValueItem item)
      {
         if (!isMultiSelect())
           {
            if (item.isDefault)
               for (ValueItem listItem : items)
                  listItem.isDefault = false;
            items.add(item);
           }
         else if (!containsDuplicate(item, items))
            items.add(item);
         if (observer != null)
            observer.onChanged();
      }

      @Override public boolean areAllItemsEnabled()
      {
         return true;
      }

      @Override public boolean isEnabled(int position)
      {
         return true;
      }

      @Override public void finishDrag()
      {
      }

      /**
       * Only one observer is kept; registering replaces it, and unregistering clears it whichever
       * observer is passed.
       */
      @Override public void registerDataSetObserver(DataSetObserver observer)
      {
         ValueAdapter.this.observer = observer;
      }

      @Override public void unregisterDataSetObserver(DataSetObserver observer)
      {
         ValueAdapter.this.observer = null;
      }

      @Override public int getCount()
      {
         return items.size();
      }

      @Override public ValueItem getItem(int position)
      {
         return items.get(position);
      }

      /**
       * Returns the item's own id rather than its position, so an id follows its item through
       * drags and sorts, matching hasStableIds.
       */
      @Override public long getItemId(int position)
      {
         return items.get(position).id;
      }

      @Override public boolean hasStableIds()
      {
         return true;
      }

      private DataSetObserver observer;

      void notifyChanged()
      {
         if (observer != null)
            observer.onChanged();
      }

      @Override public View getView(int position, View convertView, ViewGroup parent)
      {
         // Rows are recycled; every bound view is re-tagged below so a reused row never points at
         // its previous item.
         if (convertView == null)
            convertView = getLayoutInflater().inflate(ViewIds2.list_value_item, null);
         ValueItem item = items.get(position);
         convertView.setTag(item);

         // Checkbox image reflects the default flag; the button's tag lets onLVItemDefault find
         // the item.
         ImageButton ib = (ImageButton) convertView.findViewById(ViewIds.cb_value);
         if (item.isDefault)
            ib.setImageResource(DrawableIds.checkbox_on);
         else
            ib.setImageResource(DrawableIds.checkbox_off);
         ib.setTag(item);

         TextView textView = (TextView) convertView.findViewById(ViewIds.text);
         textView.setText(item.name);
         textView.setTag(item);

         // Delete button; onLVItemRemove reads the item from its tag.
         ib = (ImageButton) convertView.findViewById(ViewIds.list_view_button);
         ib.setImageResource(DrawableIds.delete_sm);
         ib.setTag(item);

         return convertView;
      }

      @Override public int getItemViewType(int position)
      {
         return 0;
      }

      @Override public int getViewTypeCount()
      {
         return 1;
      }

      @Override public boolean isEmpty()
      {
         return getCount() == 0;
      }

      public void removeItem(ValueItem item)
      {
         items.remove(item);
         if (observer != null)
            observer.onChanged();
      }

      /**
       * Each stored name is run through dataStore and kept only if it formats to a non-empty
       * value, but the original name is what gets stored. A JSON error stops loading at that entry
       * and keeps the items read so far. The observer is not notified; onCreate calls this before
       * setAdapter.
       */
      public void loadFromJson(String buffer)
      {
         if (!TextUtils.isEmpty(buffer))
            try
           {
            JSONArray ja = new JSONArray(buffer);
            for (int i = 0, size = ja.length(); i < size; i++)
              {
               JSONObject jo = ja.getJSONObject(i);
               dataStore.setStringSilently(accessContext, jo.getString("N"), BaseField.UpdateMode.NO_UPDATE_UI);
               if (!TextUtils.isEmpty(dataStore.getFormattedValue()))
                  items.add(new ValueItem(jo.getString("N"), jo.getBoolean("D")));
              }
           }
            catch (JSONException ignored)
              {}
      }

      /**
       * Normalizes items in place before serializing, so the adapter's own list changes. Returns
       * null instead of "[]" when the list is empty.
       */
      public String toJson()
      {
         final JSONArray arr = new JSONArray();
         if (isMultiSelect())
         {  // convert comma to space first, then prevent duplicates
            for (ValueItem itm : items)
               itm.name = itm.name.replace(',', ' ');

            // Removes an item whenever another holds the same name, so the last occurrence
            // survives: names a, b, a become b, a.
            for (Iterator<ValueItem> itr = items.iterator(); itr.hasNext(); )
               if (containsDuplicate(itr.next(), items))
                  itr.remove();
         }
         else
         {  // prevent multiple defaults when not multi-select
            // Keeps only the first default in list order; for example, defaults on rows 2 and 4
            // leave only row 2 marked.
            boolean firstDefault = false;
            for (ValueItem itm : items)
               if (itm.isDefault)
               {
                  if (firstDefault)
                     itm.isDefault = false;
                  firstDefault = true;
               }
         }
         for (ValueItem item : items)
         {
            final JSONObject obj = new JSONObject();
            try
            {
               obj.put("N", item.name);
               obj.put("D", item.isDefault);
               arr.put(obj);
            }
            catch (JSONException ignored)
            {}
         }
         return arr.length() > 0 ? arr.toString() : null;
      }

      void sortItems()
      {
         // Case-insensitive by name; Collections.sort is stable, so names that differ only in case
         // keep their relative order.
         Collections.sort(items, new Comparator<ValueItem>()
         {
            @Override public int compare(ValueItem lhs, ValueItem rhs)
            {
               return lhs.name.compareToIgnoreCase(rhs.name);
            }
         });
         notifyChanged();
      }

      /**
       * x is removed before y is looked up, so y's index comes from the shortened list and x lands
       * directly after y.
       */
      @Override public void moveAfter(Object x, Object y)
      {
         items.remove(x);
         int idx = items.indexOf(y);
         items.add(idx + 1, (ValueItem) x);
      }

      @Override public void moveBefore(Object x, Object y)
      {
         items.remove(x);
         int idx = items.indexOf(y);
         items.add(idx, (ValueItem) x);
      }
   }

   private void finishCancelled()
   {
      setResult(RESULT_CANCELED);
      finish();
   }

   /**
    * Compares each settings checkbox with its launch extra, using the same defaults onCreate
    * applied, so an untouched screen reports false.
    */
   private boolean hasChangedSettings()
   {
      if (!limited)
      {
         Intent intent = getIntent();
         return ((CheckBox) findViewById(ViewIds.cb_listClear)).isChecked() != intent.getBooleanExtra("listClear", true)
                     || ((CheckBox) findViewById(ViewIds.cb_listEdit)).isChecked() != intent.getBooleanExtra("listEdit", true)
                     || ((CheckBox) findViewById(ViewIds.cb_lastDefault)).isChecked() != intent.getBooleanExtra("lastDefault", false)
                     || ((CheckBox) findViewById(ViewIds.cb_multiSelect)).isChecked() != intent.getBooleanExtra("multiSelect", false);
      }
      return false;
   }

   /**
    * Side effect: text still in the editor is committed as an item and the editor cleared before
    * serializing, so typed but unadded values are saved and also count as a change.
    */
   private String getListValuesString()
   {
      ValueItem item = createPendingItem();
      if (item != null)
      {
         adapter.addItem(item);
         filterValueEdit.setText("");
      }
      return adapter.toJson();
   }

   private String resolveFilterValue()
   {
      // Trims the input and returns the field format's version of it; null when blank.
      String filterValue = filterValueEdit.getText().toString().trim();
      if (!TextUtils.isEmpty(filterValue))
      {
         dataStore.setStringSilently(accessContext, filterValue, BaseField.UpdateMode.NO_UPDATE_UI);
         return dataStore.getFormattedValue();
      }
      return null;
   }

   private boolean isMultiSelect()
   {
      return (limited && multiSelect) || ((CheckBox) findViewById(ViewIds.cb_multiSelect)).isChecked();
   }

   private ValueItem createPendingItem()
   {
      String value = resolveFilterValue();
      if (!TextUtils.isEmpty(value))
      {
         // The default flag comes from the checkbox beside the editor.
         boolean isDefault = ((CheckBox) findViewById(ViewIds.cb_default)).isChecked();
         return new ValueItem(value, isDefault);
      }
      return null;
   }

   private boolean confirmDiscardChanges()
   {
      // Shows the save/ignore prompt when the settings or the serialized list differ from the
      // launch values; the answer arrives in onActivityResult.
      if (hasChangedSettings() || SailUtils.isChanged(initialValue, getListValuesString()))
      {
         AlertAct.showSaveIgnore(this, ResourceIds.saveChanges, ResourceIds.yourDataChanged, REQUEST_CONFIRM, true);
         return true;
      }
      return false;
   }

   @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == REQUEST_CONFIRM)
      {
         // OK saves and returns, cancel discards; any other result leaves the screen open.
         switch (resultCode)
         {
            case RESULT_OK:
               saveAndReturn();
               break;
            case RESULT_CANCELED:
               finishCancelled();
               break;
            default:
         }
      }
   }

   public void onAddValue(View btn)
   {
      ValueItem item = createPendingItem();
      if (item != null)
         adapter.addItem(item);
      // The editor is cleared and the default checkbox reset even when the text formatted to
      // nothing and no item was added.
      filterValueEdit.setText("");
      ((CheckBox) findViewById(ViewIds.cb_default)).setChecked(false);
   }

   @Override public void onBackPressed()
   {
      // Back goes to PopupViewLayout.dismissAll first; only when that returns false does it check
      // for unsaved changes, finishing cancelled if there are none.
      if (!((PopupViewLayout) findViewById(ViewIds.popupviewlayout)).dismissAll() && !confirmDiscardChanges())
         finishCancelled();
   }

   @Override public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(ViewIds2.list_values);
      final Intent intent = getIntent();
      accessContext = new GroupContext(this, intent);
      limited = intent.getBooleanExtra("limited", false);
      multiSelect = intent.getBooleanExtra("multiSelect", false);
      // Limited mode hides the settings groups and the normal back action, and turns the clear
      // button into a back button that runs the same discard check.
      if (limited)
      {
         findViewById(ViewIds.actionback).setVisibility(View.GONE);
         findViewById(ViewIds.listEditGroup).setVisibility(View.GONE);
         findViewById(ViewIds.clearGroup).setVisibility(View.GONE);
         findViewById(ViewIds.lastDefaultGroup).setVisibility(View.GONE);
         findViewById(ViewIds.multiSelectGroup).setVisibility(View.GONE);
         ImageButton button = (ImageButton) findViewById(ViewIds.actionclear);
         button.setImageResource(DrawableIds.back_btn);
         button.setOnClickListener(new View.OnClickListener()
         {
            @Override public void onClick(View view)
            {
               onTitlebarOnBack(view);
            }});
      }
      else
      {
         ((CheckBox) findViewById(ViewIds.cb_listClear)).setChecked(intent.getBooleanExtra("listClear", true));
         ((CheckBox) findViewById(ViewIds.cb_listEdit)).setChecked(intent.getBooleanExtra("listEdit", true));
         ((CheckBox) findViewById(ViewIds.cb_lastDefault)).setChecked(intent.getBooleanExtra("lastDefault", false));
         ((CheckBox) findViewById(ViewIds.cb_multiSelect)).setChecked(multiSelect);
      }
      filterValueEdit = (EditText) findViewById(ViewIds.filter_value);

      ((TextView) findViewById(ViewIds.field_name_title)).setText(intent.getStringExtra("item.displayName"));
      // The entry type travels as its enum name; its no-name column supplies the formatter used
      // for every value.
      entryType = EntryFormat.valueOf(intent.getStringExtra("entryType"));
      dataStore = entryType.createNoNameColumn();
      listView = (MaterialListView) findViewById(ViewIds.groupListview);
      listView.enableDoubleTapMode();
      adapter = new ValueAdapter();
      // initialValue is captured here from the raw extra, so later comparisons are against the
      // list exactly as received.
      adapter.loadFromJson(initialValue = intent.getStringExtra("listvalues"));
      listView.setAdapter(adapter);
      listView.setItemsCanFocus(true);
      entryType.applyInputType(filterValueEdit, true, true);
   }

   public void onLVItemDefault(View view)
   {
      ValueItem item = (ValueItem) view.getTag();
      if (item.isDefault)
         item.isDefault = false;
      else
      {
         item.isDefault = true;
         // Single-select keeps one default by clearing every other item; turning a default off
         // never touches the others.
         if (!isMultiSelect())
         {
            for (ValueItem itm : adapter.items)
               if (itm != item)
                  itm.isDefault = false;
         }
      }
      adapter.notifyChanged();
   }

   public void onLVItemRemove(View view)
   {
      adapter.removeItem((ValueItem) view.getTag());
   }

   @Override protected void onPause()
   {
      super.onPause();
      EventBus.getInstance().unregister(this);
   }

   @Override protected void onResume()
   {
      // Subscribed to the event bus only while resumed, so onViewEvent is not called while paused.
      EventBus.getInstance().register(this);
      super.onResume();
   }

   public void onSort(View view)
   {
      adapter.sortItems();
   }

   @Override public void onLaidOut(PopupViewLayout layout)
   {
      // Each tip appears once: the add tip when the list is empty, pointing at the add button from
      // below, and the reorder tip once at least three rows exist.
      if (listView.isAdapterEmpty() && Tip.ADD_VALUES.showOnce(this))
      {
         Rect rc = SailUtils.getScreenRect(findViewById(ViewIds.add_button));
         layout.showTip(Tip.ADD_VALUES, rc.centerX(), rc.bottom, BasePopup.ArrowPosition.TOP, this);
      }
      if (listView.getCount() >= 3 && Tip.CHANGE_ORDER.showOnce(this))
         layout.showTip(Tip.CHANGE_ORDER, layout.getWidth() / 2, layout.getHeight() / 2, BasePopup.ArrowPosition.BOTTOM, this);
   }

   public void onTitlebarActionClick(View view)
   {
      saveAndReturn();
   }

   /**
    * Saving, copy all data from adapter back to caller
    */
   private void saveAndReturn()
   {
      String data = getListValuesString();
      // Writes onto the launching intent, so its other extras go back to the caller along with the
      // list and all four settings.
      Intent intent = getIntent().putExtra("listvalues", data);
      intent.putExtra("listClear", ((CheckBox) findViewById(ViewIds.cb_listClear)).isChecked());
      intent.putExtra("listEdit", ((CheckBox) findViewById(ViewIds.cb_listEdit)).isChecked());
      intent.putExtra("lastDefault", ((CheckBox) findViewById(ViewIds.cb_lastDefault)).isChecked());
      intent.putExtra("multiSelect", ((CheckBox) findViewById(ViewIds.cb_multiSelect)).isChecked());
      setResult(RESULT_OK, intent);
      finish();
   }

   public void onTitlebarOnBack(View view)
   {
      if (!confirmDiscardChanges())
         finishCancelled();
   }

   public void onTitlebarOnClear(View view)
   {
      // Clear returns OK with a null list; the settings extras stay as they were at launch.
      Intent intent = getIntent().putExtra("listvalues", (String) null);
      setResult(RESULT_OK, intent);
      finish();
   }

   @Subscribe public void onViewEvent(ListViewGroup.ExpandEvent event)
   {
      // Fades any row left highlighted by an earlier long press before handling this event.
      pendingClearRunnable.run();
      switch (event.getAction())
      {
         case SINGLE_TAP_FINISH:
            // When the group does not consume the tap, the item moves into the editor: its name
            // replaces anything typed there, its flag sets the default checkbox, and it leaves the
            // list until added again.
            if (!event.getGroup().handleTap(event))
            {
               ValueItem item = (ValueItem) event.getGroup().getTag();
               if (item != null)
               {
                  filterValueEdit.setText(item.name);
                  ((CheckBox) findViewById(ViewIds.cb_default)).setChecked(item.isDefault);
                  adapter.removeItem(item);
               }
            }
            break;
         case LONG_PRESS:
            // Kept so the next event fades this group after the drag.
            pendingEvent = event;
            ((MaterialListView) event.getView()).startDrag(event);
            break;
         default:
      }
   }

   private class ValueItem
   {
      String  name;
      boolean isDefault;
      /**
       * Assigned at construction from the activity counter, including items made by
       * createPendingItem.
       */
      final long id = nextItemId++;

      ValueItem(String name, boolean isDefault)
      {
         this.name = name;
         this.isDefault = isDefault;
      }
   }
}
