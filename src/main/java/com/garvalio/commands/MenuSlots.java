/*
 * Keeps an array of list-box contents in which slot 0 stands apart and the i-th parameter of a
 * CommandType is served by slot i + 1. Setters build or accept a content and store it at an index
 * without growing the array, so the array must first be sized with resizeKeepFirst, keepFirstSlot
 * or resetAll. Getters find a slot by index or by matching a command's parameters, then read its
 * current value with a cast or type check. A slot counts as filled when it is non-null and its
 * needsRefresh() returns true, which isFilled, isFilledUpTo and firstEmptyIndex all rely on.
 */
package com.garvalio.commands;

import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.garvalio.o.param.AlertParam;
import com.garvalio.o.param.CommandsParam;
import com.garvalio.o.param.FieldParam;
import com.garvalio.o.param.FormParam;
import com.garvalio.o.param.MenuParam;
import com.garvalio.o.param.Param;
import com.garvalio.o.param.ParamKind;
import com.garvalio.o.param.SendReportParam;
import com.garvalio.o.param.SoundParam;
import com.garvalio.commands.param.TableParam;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListBoxContent;
import com.garvalio.views.listBox.ListBoxObjectItem;
import com.garvalio.views.listBox.ListBoxRecyclerAdapter;
import com.garvalio.views.listBox.ListAdapterListBoxContent;
import com.garvalio.views.listBox.ListItemsListBoxContent;
import com.garvalio.views.listBox.RecyclerListBoxContent;
import com.garvalio.views.popup.BasePopup;

import java.util.Arrays;
import java.util.List;

public class MenuSlots {

    public static final ListBoxContent.SelectionClearMode NO_CLEAR_MODE = ListBoxContent.SelectionClearMode.NO_CLEAR;

    public static final ListBoxContent.SelectionClearMode CLEARS_MODE = ListBoxContent.SelectionClearMode.CLEARS;
    /**
     * Starts null: size and getSlotAt need it set, while isFilled, isFilledUpTo, firstEmptyIndex
     * and hashCode treat null as no slots.
     */
    private ListBoxContent<?>[] slots = null;

    /**
     * pickFrom decides which item of the slot matches source; a match is enabled and true
     * returned, otherwise the slot is refreshed and false returned.
     */
    private boolean bindItem(ListBoxContent<Param> slot, Param source) {
        // Asked item in slot
        final Param asked = source.pickFrom(slot);
        if(asked != null) {
            asked.setEnabled(true);
            return true;
        }

        slot.refresh();
        return false;
    }

    public ListBoxContent[] getSlots() {
        return slots;
    }

    /**
     * Returns the slot of the first MENU-kind parameter. The array must have at least
     * params.length + 1 entries, since the index is not range-checked.
     */
    public ListBoxContent getMenuSlot(CommandType command) {
        if(command != null) {
            CommandParam[] params = command.getParams();
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    if (params[i].getType() == ParamKind.MENU)
                        return slots[i + 1];
                }
            }
        }
        return null;
    }

    /**
     * Returns the current value of whatever slot sits at this index; null when the index is past
     * the array end or the slot is empty.
     */
    public Param getForm(int command) {
        ListBoxContent<Param> slot = getSlotAt(command);
        if(slot != null) return slot.getCurrentValue();
        return null;
    }

    /**
     * clazz.isInstance rejects both other types and null values, so a mismatch yields null instead
     * of a ClassCastException.
     */
    public <U extends Param> U getTypedItem(Class clazz, int command) {
        ListBoxContent<U> slot = getSlotAt(command);
        if(slot != null) {
            final U value = slot.getCurrentValue();
            if(clazz.isInstance(value)) return value;
        }
        return null;
    }

    public ListBoxContent<SendReportParam> getSendReportSlot(CommandType command) {
        return getSlotForCommand(command, CommandParam.SEND_REPORT);
    }

    public ListBoxContent<SoundParam> getSoundSlot(CommandType command) {
        return getSlotForCommand(command, CommandParam.SOUND);
    }

    /**
     * With no parameters only slot 0 is checked, and having no slots counts as filled. Otherwise
     * parameter i checks slot i + 1, slot 0 is ignored, and slots past the array end are skipped
     * and count as filled: two parameters with a length-2 array check slot 1 only.
     */
    public boolean isFilled(final CommandType command) {
        if(command == null)
            return false;

        CommandParam[] params = command.getParams();
        if(params == null) {
            if(slots == null || slots.length <= 0)
                return true;
            return slots[0] != null && slots[0].needsRefresh();
        }
        else {
            for (int i = 0; i < params.length; i++) {
                if(slots != null && slots.length > i + 1 && (slots[i + 1] == null || !slots[i +1].needsRefresh()))
                    return false;
            }
        }

        return true;
    }

    /**
     * Throws if the array has not been created yet.
     */
    public int size() {
        return slots.length;
    }

    /**
     * Drops every slot but the first, which survives, or stays null if there was no array.
     */
    public void keepFirstSlot() {
        final ListBoxContent<?> slot = slots != null ? slots[0] : null;
        slots = new ListBoxContent[1];
        slots[0] = slot;
    }

    /**
     * size must be at least 1 because slot 0 is always written; with keep false it is left null.
     */
    public void resizeKeepFirst(final int size, boolean keep) {
        ListBoxContent<?> slot = keep && slots != null ? slots[0] : null;
        slots = new ListBoxContent[size];
        slots[0] = slot;
    }

    /**
     * Every builder here uses full-width alignment; c must be below size(), as the array never
     * grows.
     */
    public <U> void setListSlot(int c, ListAdapter adapter, boolean busy, ListBoxContent.ItemSelectionHandler<ListBoxObjectItem<U>> handler, ListBox.ItemSelectionListener<ListBoxObjectItem<U>> listener) {
        ListAdapterListBoxContent<U> slot = new ListAdapterListBoxContent<>();
        slot.setListAdapter(adapter);
        slot.setAlignment(BasePopup.ArrowPosition.ALIGN_FULL);
        slot.setBusy(busy);
        slot.setSelectionHandler(handler);
        slot.setSelectionListener(listener);
        slots[c] = slot;
    }

    /**
     * Warning, don't forget to configure the content item !!
     */

    public void setSlot(int c, ListBoxContent<?> slot) {
        slots[c] = slot;
    }

    public <U> void setRecyclerSlot(int c, ListBoxRecyclerAdapter<? extends ListBoxObjectItem<U>, ? extends RecyclerView.ViewHolder> adapter, boolean busy, ListBoxContent.ItemSelectionHandler<ListBoxObjectItem<U>> handler, ListBox.ItemSelectionListener<ListBoxObjectItem<U>> listener) {
        RecyclerListBoxContent<U> slot = new RecyclerListBoxContent<>();
        slot.setRecyclerAdapter(adapter);
        slot.setAlignment(BasePopup.ArrowPosition.ALIGN_FULL);
        slot.setBusy(busy);
        slot.setSelectionHandler(handler);
        slot.setSelectionListener(listener);
        slots[c] = slot;
    }

    /**
     * A list with exactly one item is marked busy; items must be non-null.
     */
    public <U> void setEntrySlot(int c, List<ListBoxObjectItem<U>> items, ListBox.ItemSelectionListener<ListBoxObjectItem<U>> listener) {
        ListItemsListBoxContent<U> slot = new ListItemsListBoxContent<>();
        slot.setItems(items);
        slot.setBusy(items.size() == 1);
        slot.setAlignment(BasePopup.ArrowPosition.ALIGN_FULL);
        slot.setSelectionListener(listener);
        slots[c] = slot;
    }

    /**
     * False when the index is past the end, the slot is empty, or the param finds no match in it.
     */
    public boolean setItem(int index, Param param) {
        ListBoxContent<Param> slot = getSlotAt(index);
        if(slot != null) return bindItem(slot, param);
        return false;
    }

    /**
     * The slot at c must already be a ListItemsListBoxContent, such as one from setEntrySlot, or
     * the cast fails.
     */
    public <U> void updateListItems(int c, List<ListBoxObjectItem<U>> items) {
        @SuppressWarnings("unchecked") final ListItemsListBoxContent<U> slot = (ListItemsListBoxContent<U>) slots[c];
        slot.setItems(items);
    }

    public <U> void setAdapterSlot(int c, boolean b,
                                   ListAdapter listAdapter,
                                   ListBoxContent.ItemSelectionHandler<ListBoxObjectItem<U>> handler,
                                   ListBox.ItemSelectionListener<ListBoxObjectItem<U>> listener) {
        slots[c] = ListAdapterListBoxContent.create(listAdapter, b, handler, listener);
    }

    public <U> void setListSlots(int c, List<ListBoxObjectItem<U>> items, boolean hasClean, ListBoxContent.SelectionClearMode selectionClear, ListBox.ItemSelectionListener<ListBoxObjectItem<U>> callback) {
        slots[c] = ListItemsListBoxContent.createWithCallback(items, hasClean, selectionClear, callback);
    }

    public <U> void setRecyclerSlots(int c, boolean hasClean, ListBoxRecyclerAdapter<ListBoxObjectItem<U>, ? extends RecyclerView.ViewHolder> adapter, ListBoxContent.ItemSelectionHandler<ListBoxObjectItem<U>> handler, ListBox.ItemSelectionListener<ListBoxObjectItem<U>> callback) {
        slots[c] = RecyclerListBoxContent.create(adapter, hasClean, handler, callback);
    }

    public void clearSlot(int index) {
        slots[index] = null;
    }

    /**
     * Slot c serves params[c - 1], so params[c - 2] is the parameter of the slot before it, and
     * its kind decides whether slot c alone or slots c and c + 1 are cleared. Other kinds, or c
     * below 2, change nothing. Example: params {FORM_LAYOUT, A, B} with c = 2 clears slots 2 and
     * 3.
     */
    public void applyMenuRules(CommandParam[] params, int c) {
        if (c > 1) {
            switch (params[c - 2]) {
                case FORM_FIELD1:
                    // Special case : "query" or "form query"
                    if (params[c - 1] == CommandParam.QUERY || params[c - 1] == CommandParam.FORM_QUERY)
                        clearSlotPair(c);
                    else
                        clearSlot(c);
                    break;
                case FORM_REPORT:
                case FORM_LAYOUT:
                case FORM_ALONE1:
                case FORM_ALONE2:
                case FORM_EQUATION:
                    clearSlotPair(c);
                    break;

                case FIELD_NUM_EQUATION:
                case FIELD_TEXT_EQUATION:
                case FORM_FIELD2:
                    clearSlot(c);
                    break;
            }
        }
    }

    /**
     * The slot at index must be non-null.
     */
    public void resetSlot(int index) {
        slots[index].reset();
    }

    /**
     * The second slot is cleared only if it exists, so the last index is accepted; index itself
     * must be in range.
     */
    public void clearSlotPair(int index) {
        slots[index] = null;
        if(slots.length > index + 1) slots[index+1] = null;
    }

    /**
     * Checks slots 0 to index - 1, capped at the array length; index 0 or no array gives true.
     * Example: index 3 with two slots checks slots 0 and 1.
     */
    public boolean isFilledUpTo(int index) {
        if(slots != null) {
            int n = Math.min(slots.length, index);
            for(int i = 0; i < n; i++) {
                if(slots[i] == null || !slots[i].needsRefresh()) return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the slot objects in order, so the value changes whenever a slot is set, cleared
        // or replaced.
        return slots != null ? Arrays.hashCode(slots) : 0;
    }

    /**
     * Unlike keepFirstSlot, slot 0 is not kept: the new array holds one null entry.
     */
    public void resetAll() {
        slots = new ListBoxContent[1];
    }

    /**
     * The index counts slot 0, so a result r > 0 belongs to parameter r - 1; -1 means every slot
     * is filled or there is no array.
     */
    public int firstEmptyIndex() {
        if(slots != null) {
            int length = slots.length;
            for (int i = 0; i < length; i++) {
                if (slots[i] == null || !slots[i].needsRefresh()) return i;
            }
        }
        return -1;
    }

    public ListBoxContent<AlertParam> getAlertSlot(final CommandType command) {
        return getSlotForCommand(command, CommandParam.ALERT);
    }

    public ListBoxContent<CommandsParam> getCommandsSlot(final CommandType command) {
        return getSlotForCommand(command, CommandParam.COMMANDS);
    }

    public ListBoxContent getEquationSlot(final CommandType command) {
        return getSlotForGroup(command, ParamKind.EQUATION);
    }

    public FieldParam getNumberSlot(int c) {
        return getTypedItem(FieldParam.class, c);
    }

    /**
     * Stops at the first of the six listed kinds and returns null if that slot holds no
     * FieldParam, whereas getFormItem keeps scanning. command must be non-null.
     */
    public FieldParam getNumberField(final CommandType command) {
        final CommandParam[] p = command.getParams();
        for (int i = 0; p != null && i < p.length; i++) {
            if(p[i] == CommandParam.FIELD_ALL1 ||
               p[i] == CommandParam.FIELD_ALL_TEMP1 ||
               p[i] == CommandParam.FORM_FIELD2 ||
               p[i] == CommandParam.FIELD_NUM_EQUATION ||
               p[i] == CommandParam.FORM_ALONE2 ||
               p[i] == CommandParam.FIELD_BARCODE_ENABLED)
                return getNumberSlot(i+1);
        }
        return null;
    }

    public FormParam getFormItemSlot(int index) {
        return getTypedItem(FormParam.class, index);
    }

    /**
     * Moves on to the next FORM-kind parameter until one slot holds a FormParam.
     */
    public FormParam getFormItem(final CommandType command) {
        final CommandParam[] p = command.getParams();
        if(p != null) {
            for (int i = 0; i < p.length; i++) {
                if (p[i].getType() == ParamKind.FORM) {
                    final Param anItem = getForm(i + 1);
                    if (anItem instanceof FormParam)
                        return (FormParam) anItem;
                }
            }
        }
        return null;
    }

    public AlertParam getAlertItem(int c) {
        return getTypedItem(AlertParam.class, c);
    }

    public CommandsParam getCommandsItem(int c) {
        return getTypedItem(CommandsParam.class, c);
    }

    public MenuParam getMenuItemAt(int c) {
        ListBoxContent<Param> slot = getSlotAt(c);
        if(slot != null) {
            final Param value = slot.getCurrentValue();
            if(value instanceof MenuParam) return (MenuParam)value;
        }
        return null;
    }

    public TableParam getTableItem(int c) {
        return getTypedItem(TableParam.class,c);
    }

    public SendReportParam getReportItem(int c) {
        return getTypedItem(SendReportParam.class,c);
    }

    public SoundParam getSoundItem(int c) {
        return getTypedItem(SoundParam.class,c);
    }

    /**
     * Only the upper bound is checked: a null array throws, and an in-range empty slot returns
     * null. The cast is unchecked, so a wrong U only fails later in the caller.
     */
    public <U> ListBoxContent<U> getSlotAt(int command) {
        if(slots.length > command)
            //noinspection unchecked
            return (ListBoxContent<U>) slots[command];
        return null;
    }

    /**
     * Matches the exact CommandParam, while getSlotForGroup matches its ParamKind. Both return
     * slot i + 1 for the first hit without a range check.
     */
    public <T> ListBoxContent<T> getSlotForCommand(CommandType command, CommandParam param) {
        if(command != null) {
            CommandParam[] params = command.getParams();
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    if (params[i] == param)
                        //noinspection unchecked
                        return (ListBoxContent<T>) slots[i + 1];
                }
            }
        }
        return null;
    }

    public <T> ListBoxContent<T> getSlotForGroup(CommandType command, ParamKind type) {
        if(command != null) {
            CommandParam[] params = command.getParams();
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    if (params[i].getType() == type)
                        //noinspection unchecked
                        return (ListBoxContent<T>) slots[i + 1];
                }
            }
        }
        return null;
    }
}
