/*
 * Runs a stepwise command editor. A root CommandType is chosen in list slot 0, and each
 * CommandParam of that root fills a further slot, counted from 1, in the shared MenuSlots.
 * Selecting an item in slot ix calls advance, which renders step ix + 1 through advanceFrom and
 * keeps going without user input when getParam or the renderer supplies a value. Saved state is
 * restored by fillInSections, loadParams or addParams, which run processFrom and continueFrom over
 * preset values held in a ParamContext. Progress and vetoes go to a CommandListener, while results
 * from helper activities are written into the current item of the matching slot. A separate
 * commands list, filled by addCommand, backs the find and get accessors and toJsonCommands.
 */
package com.garvalio.commands;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.garvalio.ResourceIds;
import com.garvalio.activities.AlertBuilderAct;
import com.garvalio.activities.ButtonCommandsAct;
import com.garvalio.activities.MathAct;
import com.garvalio.activities.MenuCommandsAct;
import com.garvalio.activities.sendReport.SendReportBuilderAct;
import com.garvalio.o.param.ReportParam;
import com.garvalio.o.param.PictureCropParam;
import com.garvalio.o.param.PictureRotateParam;
import com.garvalio.o.param.ProcessParam;
import com.garvalio.o.param.QueryParam;
import com.garvalio.o.param.SendReportParam;
import com.garvalio.o.param.AskDeleteParam;
import com.garvalio.o.param.CommandsParam;
import com.garvalio.o.param.SoundParam;
import com.garvalio.o.param.StringParam;
import com.garvalio.o.param.EquationParam;
import com.garvalio.o.param.MenuParam;
import com.garvalio.o.param.OverwriteFileParam;
import com.garvalio.o.param.Param;
import com.garvalio.o.param.ParamContext;
import com.garvalio.o.param.ParamKind;
import com.garvalio.o.param.AlertParam;
import com.garvalio.o.param.FormParam;
import com.garvalio.o.param.FieldParam;
import com.garvalio.o.param.LayoutParam;
import com.garvalio.o.param.GroupVarParam;
import com.garvalio.adapters.FieldQueries;
import com.garvalio.common.FormField;
import com.garvalio.common.ParcelableStringMap;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.SavedQuery;
import com.garvalio.data.GroupContext;
import com.garvalio.data.schema.FormAliases;
import com.garvalio.data.schema.FormFields;
import com.garvalio.database.FormStore;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.ConnectionType;
import com.garvalio.entry.GroupVarsManager;
import com.garvalio.entry.FormDataSet;
import com.garvalio.entry.PictureSource;
import com.garvalio.dialogs2.GroupVariableDialog;
import com.garvalio.dialogs2.ValueMessageException;
import com.garvalio.dialogs2.YesNoDialog;
import com.garvalio.views.CommandView;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListBoxContent;
import com.garvalio.views.listBox.ListBoxObjectItem;
import com.garvalio.views.listBox.ListBoxRecyclerAdapter;
import com.garvalio.formula.ValueKind;
import com.garvalio.records.ProcessingRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

/**
 * Slot 0 holds the list of root commands, and slot ix (from 1) renders rootCmd.getParams()[ix -
 * 1], which is how advanceFrom and processFrom index it.
 */
public class CommandGroup {
    /**
     * originalRootCmd is assigned before setRootCmd, and forceChange true assigns it again, so the
     * isUnchanged baseline equals cmd. No list boxes, listener or form names are installed here.
     * Because formName and formDbName stay null, getParam returns null for every step.
     */
    CommandGroup(GroupContext host, CommandType cmd) {
        this.host = host;
        originalRootCmd = cmd;
        setRootCmd(cmd, false, true);
        instanceCount.getAndIncrement();
        allowEmpty = false;
    }

    /**
     * onStep receives a step index and a flag from the group. onConfirm decides whether a tapped
     * item may be selected. Every call in this class passes popup as false.
     */
    public interface CommandListener {
        void onStep(CommandGroup group, int nextIx, boolean forward);
        boolean onConfirm(CommandGroup group, boolean popup, Object payload);
    }

    public static final String TAG_NAME = null;
    public static final String NAME_KEY = null;
    public static final List<String> NAMES = null;
    public static final CommandType DEFAULT_ROOT = null;
    public static final String DEFAULT_TITLE = null;
    public static final String DEFAULT_FORM_NAME = null;

    /**
     * Starts at 1, and each constructor increments it once.
     */
    private static AtomicInteger instanceCount = new AtomicInteger(1);

    /**
     * Supplies the context, the activity and the data sets. The picker listeners in
     * setPickerAdapter and setPickerRecycler restart the chain with this field, not with a host
     * passed in.
     */
    private GroupContext host;
    /**
     * When this is null, confirmCommand and the onItemSelectable checks allow every item, and
     * completionListener forwards nothing.
     */
    CommandListener commandListener;
    private List<String> linkNames;
    /**
     * getParam creates an automatic FormParam only when both of these are non-empty. The
     * listener-based short constructor sets only formName, so formDbName stays null there.
     */
    private String formName, formDbName;
    private boolean readOnly;
    /**
     * rootCmd is the command currently chosen in slot 0. originalRootCmd is the baseline that
     * setRootCmd writes only when forceChange is true, and isUnchanged compares against it. Picks
     * in slot 0 pass forceChange false, so the baseline survives them.
     */
    private CommandType rootCmd, originalRootCmd;
    /**
     * Holds one state per step: index 0 is the root list, and index ix holds the box and current
     * item for step ix.
     */
    MenuSlots listStates = new MenuSlots();
    /**
     * Kept apart from the slot states. findCommand, getCommandAt and toJsonCommands read it, and
     * it stays null until the first addCommand.
     */
    private ArrayList<Param> commands;
    /**
     * mergeValues passes this to defaultJson when it inserts a default for a parameter the saved
     * data lacks. The two short constructors set it to false.
     */
    private final boolean allowEmpty;

    public CommandGroup(GroupContext host, String formName, String formDbName, String title, boolean allowEmpty, List<String> linkNames,
                 boolean readOnly, List<ListBoxObjectItem<CommandType>> itemData, CommandListener listener) {
        this.host = host;
        instanceCount.getAndIncrement();
        this.formName = formName;
        this.formDbName = formDbName;
        commandListener = listener;
        this.allowEmpty = allowEmpty;
        this.linkNames = linkNames;
        this.readOnly = readOnly;
        // With several root choices, slot 0 becomes a selectable list. A single choice is shown as
        // a fixed item and becomes the root at once.
        if (itemData.size() > 1) {
            // All slot states are cleared before slot 0 is built, so the selectable root list
            // starts empty of choices.
            listStates.resetAll();
            final ListBox.ItemSelectionListener<ListBoxObjectItem<CommandType>> selectionListener =
                    new ListBox.ItemSelectionListener<ListBoxObjectItem<CommandType>>() {

                        @Override
                        public void onItemSelected(View view, int position, ListBoxObjectItem<CommandType> item) {
                            CommandType cmd = item.getValue();

                            // startingUp true keeps the current slot-0 box when the same command
                            // is picked again. forceChange false leaves originalRootCmd untouched,
                            // so isUnchanged can tell a new pick from the loaded command.
                            setRootCmd(cmd, true, false);
                            // A null value means no command. setRootCmd has already dropped the
                            // later slots, slot 0 is reset, and the listener hears step 0.
                            if (cmd == null) {
                                listStates.resetSlot(0);
                                commandListener.onStep(CommandGroup.this, 0, true);
                            }
                            else {
                                // Begins at step 1 with a fresh context titled NAME_KEY and
                                // fromEarlier false.
                                startButtonCommand(CommandGroup.this.host, 1, NAME_KEY, false);
                            }
                        }

                        @Override
                        public boolean onItemSelectable(View view, int position, ListBoxObjectItem<CommandType> item) {
                            // Asks the owner before the root changes; the payload is the picked
                            // command and may be null.
                            return commandListener != null
                                    ? commandListener.onConfirm(CommandGroup.this, false, item.getValue())
                                    : true;
                        }
                    };

            addListBoxes(0, itemData, selectionListener, false, ListBoxContent.SelectionClearMode.CLEARS);

        }
        else {
            // itemData.get(0) throws on an empty list, so at least one item is required on this
            // path.
            setRootCmd(itemData.get(0).getValue(), false, true);
            addListBoxes(0, itemData, null, true, ListBoxContent.SelectionClearMode.CLEARS);
        }
    }

    /**
     * Builds a group fixed to one command whose label comes from the host context. formDbName is
     * not set, so getParam yields null and no step is filled automatically.
     */
    public CommandGroup(GroupContext host, List<String> linkNames, CommandType cmd, String formName, String title,
                        CommandListener listener) {
        this.host = host;
        instanceCount.getAndIncrement();
        commandListener = listener;
        this.linkNames = linkNames;
        this.formName = formName;
        ArrayList<ListBoxObjectItem<CommandType>> itemData = new ArrayList<>();
        itemData.add(new ListBoxObjectItem<>(cmd, cmd.getLabel(this.host.context), false, -1, -1, -1));
        setRootCmd(cmd, false, true);
        addListBoxes(0, itemData, null, true, ListBoxContent.SelectionClearMode.CLEARS);
        allowEmpty = false;
    }

    /**
     * Passes on only completions flagged fromEarlier; a false flag or a missing listener drops the
     * event. The early exits of continueFrom, advanceFrom and processFrom report nextIx 0 with the
     * flag true, which the owner receives as step 0.
     */
    CompletionListener completionListener = new CompletionListener() {
        @Override
        public void onComplete(int nextIx, boolean fromEarlier, boolean forward) {
            if (commandListener != null && fromEarlier) {
                commandListener.onStep(CommandGroup.this, nextIx, forward);
            }
        }
    };

    /**
     * ix is the 1-based step to show next, and param is the value just picked for step ix - 1
     * (null when starting). The title is taken from param before anything renders. onStep(ix - 1)
     * runs last in every case, even when no step is rendered.
     */
    final void advance(final ParamContext ctx, final Param param, final int ix, final boolean fromEarlier) {
        final CommandType rootCmd = this.rootCmd;
        if (rootCmd != null) {
            final CommandParam[] groupParam = rootCmd.getParams();
            if (groupParam != null) {
                ctx.setTitleFrom(param);

                // Both comparisons reduce to ix <= groupParam.length, so only an existing step is
                // rendered. For example, with 3 params an ix of 4 skips rendering and goes
                // straight to onStep with 3.
                if (groupParam.length - 1 >= ix - 1 + 1 - 1 && ix - 1 < groupParam.length) {

                    // Step 1 has no earlier selection, so menu rules apply from ix 2 onward.
                    if (ix > 1) {
                        listStates.applyMenuRules(groupParam, ix);
                    }
                    // Stop here while a multi-line step still waits for its own selection
                    if (listStates.isFilledUpTo(ix)
                            && !(ix != 1 && (param == null || param.isMultiline())
                                    && (ctx.getTitle() == null || listStates.getSlotAt(ix) != null))) {
                        // The guard never blocks ix 1. For ix 3 it blocks when param is null or
                        // multi-line and either no title is set or slot 3 already holds a box;
                        // otherwise step 3 renders.
                        advanceFrom(ctx, groupParam, ix);
                    }
                }
            }
        }

        commandListener.onStep(this, ix - 1, fromEarlier);
    }

    /**
     * Runs after step ix has loaded during a restore. If the preset for ix can be selected in its
     * slot, processFrom renders ix + 1. Otherwise the restore ends with a step-0 completion, so
     * the chain stops at the first preset that is missing or not selectable.
     */
    final void continueFrom(ParamContext ctx, int ix) {

        final CommandType rootCmd = this.rootCmd;
        if (rootCmd != null) {
            CommandParam[] groupParam = rootCmd.getParams();
            if (groupParam != null && ix - 1 < groupParam.length) {
                final Param nextItem = ctx.getParam(ix);
                // canSelect is false for a null preset, which ends the restore once the saved
                // values run out.
                if (canSelect(ix, nextItem)) {
                    ctx.setTitleFrom(nextItem);
                    processFrom(ctx, ix + 1, groupParam, false);
                    return;
                }
            }
        }
        completionListener.onComplete(0, true, true);
    }

    /**
     * Renders step ix from groupParam[ix - 1] and the preset in ctx. Each render callback hands
     * its work to runOnUiThread, so ctx.getContext() must be an Activity. After loading, an
     * automatic form from getParam, or a selection from fillItems, is selected and the chain moves
     * to ix + 1 with no user input.
     */
    private <U extends Param> void advanceFrom(final ParamContext ctx, final CommandParam[] groupParam, final int ix) {
        // length > ix - 1 means ix <= length. Past the last step the chain ends with a step-0
        // completion.
        if (groupParam.length > ix - 1) {
            final Param mItem = ctx.getParam(ix);
            ctx.setTitleFrom(mItem);

            groupParam[ix - 1].render(ctx, mItem, new Param.ParamListView() {
                @Override
                public void setAdapter(final ListAdapter adapter) {
                    ((Activity) ctx.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) {
                                loadAdapter(ctx, ix, adapter, false);
                            }
                            // getParam(ix) replaces whatever preset ctx held for ix, so this path
                            // keeps only automatic forms. A null result is stored as well and
                            // stops the chain at this step.
                            final Param param = getParam(ix);
                            ctx.putParam(ix, param);
                            if (param != null) {
                                listStates.setItem(ix, param);
                                advance(ctx, param, ix + 1, false);
                            }
                            // fromEarlier is true only when an adapter arrived, so a step that
                            // loaded nothing does not notify the listener.
                            completionListener.onComplete(ix, adapter != null, true);
                        }
                    });
                }

                @Override
                public void setRecycler(final ListBoxRecyclerAdapter adapter) {
                    ((Activity) ctx.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) {
                                loadList(ctx, ix, adapter, false);
                            }
                            final Param param = getParam(ix);
                            ctx.putParam(ix, param);
                            if (param != null) {
                                listStates.setItem(ix, param);
                                advance(ctx, param, ix + 1, false);
                            }
                            completionListener.onComplete(ix, adapter != null, true);
                        }
                    });
                }

                @Override
                public void fillItems(final List list, final Param selection, final ListBoxContent.SelectionClearMode clearMode, final ItemsProvider provider) {
                    ((Activity) ctx.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null list loads nothing and sends only a completion that the
                            // listener ignores.
                            if (list != null) {
                                loadItems(ctx, ix, list, clearMode, provider);
                                // The selection offered by the renderer becomes the ctx value for
                                // ix. When it is present, it is selected and followed to ix + 1.
                                ctx.putParam(ix, selection);
                                if (selection != null) {
                                    listStates.setItem(ix, selection);
                                    advance(ctx, selection, ix + 1, false);
                                }
                            }
                            completionListener.onComplete(ix, list != null, true);
                        }
                    });

                }
            });
        }
        else {
            completionListener.onComplete(0, true, true);
        }
    }

    /**
     * Restore counterpart of advanceFrom: renders step ix with the preset from ctx, then
     * continueFrom selects that preset and recurses to ix + 1. isResult true keeps a preset
     * FormParam: the slot loads in edit mode, and the preset is stored with setParam instead of
     * getParam's automatic form.
     */
    private <U extends Param> void processFrom(final ParamContext ctx, final int ix, final CommandParam[] commands, final boolean isResult) {
        if (commands.length > ix - 1) {
            final Param nextItem = ctx.getParam(ix);
            ctx.setTitleFrom(nextItem);
            commands[ix - 1].render(ctx, nextItem, new Param.ParamListView() {
                @Override
                public void setAdapter(ListAdapter adapter) {
                    // Example: loadParams with a form name passes isResult true, so a FormParam
                    // preset at ix takes the else branch. Any other preset, or isResult false,
                    // takes this branch.
                    if (!isResult || nextItem == null || !(nextItem instanceof FormParam)) {
                        loadAdapter(ctx, ix, adapter, false);
                        ctx.putParam(ix, getParam(ix));
                    }
                    else {
                        loadAdapter(ctx, ix, adapter, true);
                        ctx.setParam(ix, nextItem);
                    }

                    // Unlike advanceFrom, setAdapter and setRecycler run on the caller's thread
                    // and send no completion when the adapter is null.
                    if (adapter != null) {
                        continueFrom(ctx, ix);
                    }
                }

                @Override
                public void setRecycler(ListBoxRecyclerAdapter adapter) {
                    if (!isResult || nextItem == null || !(nextItem instanceof FormParam)) {
                        loadList(ctx, ix, adapter, false);
                        ctx.putParam(ix, getParam(ix));
                    }
                    else {
                        loadList(ctx, ix, adapter, true);
                        ctx.setParam(ix, nextItem);
                    }

                    if (adapter != null) {
                        continueFrom(ctx, ix);
                    }

                }

                @Override
                public void fillItems(final List list, final Param selection, final ListBoxContent.SelectionClearMode clearMode, final ItemsProvider provider) {

                    ((Activity) ctx.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only fillItems moves to the UI thread here. The list is loaded even
                            // when null, but the restore continues only for a non-null list.
                            loadItems(ctx, ix, list, clearMode, provider);
                            ctx.putParam(ix, selection);
                            if (list != null) {
                                continueFrom(ctx, ix);
                            }
                        }
                    });

                }
            });
        }
        else {
            completionListener.onComplete(0, true, true);
        }

    }

    /**
     * Element 0 is kept as is. Element 1 is parsed as a ReportParam only to link it, and element
     * 2, a SendReportParam, is tied to it through setReportGuid and written back. A three-element
     * input therefore gives [first, sendReport]. A missing element 0 gives [], and a missing
     * element 1 or 2 gives [first].
     */
    private JSONArray buildReportValues(final JSONArray part, CommandType cmd) throws JSONException {
        final JSONArray values = new JSONArray();


        JSONObject firstObject = part.optJSONObject(0);
        if (firstObject == null) {
            return values;
        }
        values.put(firstObject);


        JSONObject reportObject = part.optJSONObject(1);
        if (reportObject == null) {
            return values;
        }
        ReportParam reportParam = ReportParam.fromJson(reportObject, true);

        JSONObject sendReportObject = part.optJSONObject(2);
        if (sendReportObject == null) {
            return values;
        }
        SendReportParam sendReportParam = SendReportParam.fromJson(sendReportObject, true);
        sendReportParam.setReportGuid(reportParam);

        values.put(sendReportParam.toJson());

        return values;
    }

    /**
     * Report commands are rebuilt by buildReportValues, and every other compound command has its
     * values aligned by mergeValues.
     */
    private JSONArray prepareValues(final JSONArray part, CommandType cmd) throws JSONException {
        JSONArray values = null;
        switch (cmd) {

            default:
                values = mergeValues(part, cmd);
                break;
            case SEND_FORM_REPORT:
            case SEND_LIST_REPORT:
                values = buildReportValues(part, cmd);
                break;
        }

        return values;
    }

    /**
     * Aligns values saved for cmd with the parameters of cmd.getNext(), which must exist. newIndex
     * walks the new parameters every round. oldIndex moves only when a saved value is consumed or
     * an old parameter has no new counterpart. A type match copies part[oldIndex]. A mismatch
     * inserts a default for the new parameter and compares the same old one again next round.
     */
    private JSONArray mergeValues(final JSONArray part, CommandType cmd) throws JSONException {
        final CommandParam[] curParams = cmd.getParams();
        final CommandParam[] nextParams = cmd.getNext().getParams();
        final JSONArray values = new JSONArray();


        // Example: old types [A, B], new [A, C, B], total 3. Round 0 copies part[0], round 1
        // compares B with C and inserts C's default, and round 2 copies part[1]. The result is
        // [part0, defaultC, part1]. With new [A] only, round 1 skips B and the result is [part0].
        for (int i = 0, oldIndex = 0, newIndex = 0, total = Math.max(curParams.length, nextParams.length); i < total; i++, newIndex++) {
            CommandParam curParam = null;
            if (curParams.length > oldIndex) {
                curParam = curParams[oldIndex];
            }

            CommandParam defParam = null;
            if (nextParams.length > newIndex) {
                defParam = nextParams[newIndex];
            }

            if (curParam != null && defParam != null && curParam.getType() == defParam.getType()) {
                JSONObject elem = part.optJSONObject(oldIndex);
                if (elem != null) {
                    values.put(elem);
                    oldIndex++;
                }
                else {
                    // A missing or non-object saved value ends the merge early and returns only
                    // what was aligned so far.
                    return values;
                }
            }
            else {
                if (defParam != null) {
                    values.put(defParam.getType().defaultJson(defParam, allowEmpty));
                }
                else {
                    // The old parameter has no new counterpart, so its saved value is skipped.
                    oldIndex++;
                }
            }
        }

        return values;
    }

    /**
     * Turns each element into a preset Param and restores from step 1. A non-object element throws
     * JSONException to the caller. A null json returns without any completion callback.
     */
    private void loadFromJson(GroupContext host, final CommandParam[] param, final JSONArray json) throws JSONException {
        if (json == null) {
            return;
        }


        int length = json.length();
        ArrayList<Param> initialParams = new ArrayList<Param>(length);
        for (int i = 0; i < length; i++) {
            JSONObject elem = json.getJSONObject(i);
            initialParams.add(Param.fromJson(elem, true));
        }

        ParamContext paramContext = new ParamContext(host, this, initialParams);
        processFrom(paramContext, 1, param, false);
    }


    public interface JsonValuesListener {
        void onValues(final JSONArray json);
    }

    /**
     * With startingUp, the slot-0 box is captured first so it can be restored when the same
     * command is chosen again. forceChange also moves the baseline originalRootCmd. A null cmd
     * drops every slot after the first.
     */
    private void setRootCmd(CommandType cmd, boolean startingUp, boolean forceChange) {
        ListBoxContent<CommandType> oldBox = null;
        if (startingUp) {
            oldBox = listStates.getSlotAt(0);
        }

        if (cmd == null) {
            rootCmd = null;
            listStates.keepFirstSlot();
            if (forceChange) {
                originalRootCmd = null;
            }
        }
        else {

            // A different command resizes the slots to cmd.getSlotIndex() and keeps slot 0.
            // Choosing the current command again keeps the slots and sets slot 0 to oldBox, which
            // is null unless startingUp was true.
            if (cmd != rootCmd) {
                rootCmd = cmd;
                listStates.resizeKeepFirst(cmd.getSlotIndex(), startingUp);
            }
            else {
                listStates.setSlot(0, oldBox);
            }
            if (forceChange) {
                originalRootCmd = rootCmd;
            }
        }
    }

    /**
     * Shows typed text for the StringParam currently selected at step nextIx and stores that text
     * into the param. Step 0 is the root list and is ignored. The slot at nextIx must already hold
     * a box.
     */
    final void setEditText(Context context, int nextIx, SpannedString newText) {
        if (nextIx <= 0) {
            return;
        }

        final ListBoxContent<Param> boxItem = getListStates().getSlotAt(nextIx);
        ListBoxObjectItem<Param> displayItem = boxItem.getCurrentItem();

        if (displayItem != null) {
            Object result = displayItem.getValue();
            if (result instanceof StringParam) {
                StringParam string = (StringParam) result;
                SpannedString displayText;
                // Empty text hides the corner mark and falls back to the param's placeholder
                // label; any other text shows the mark and becomes the label.
                if (TextUtils.isEmpty(newText)) {
                    boxItem.setShowCornerMark(false);
                    displayText = string.buildPlaceholder(context);
                }
                else {
                    boxItem.setShowCornerMark(true);
                    displayText = SpannedString.valueOf(newText);
                }
                displayItem.setLabel(displayText);
                string.setText(newText.toString());
            }
        }
    }

    /**
     * Applies a link-text result to the menu slot of the root command: the string under
     * garvalio.link replaces the menu's commands and the slot's corner mark is shown.
     */
    void onLinkTextResult(Intent data) {
        ListBoxContent<MenuParam> linkItem = getListStates().getMenuSlot(rootCmd);
        if (linkItem != null) {
            ListBoxObjectItem<MenuParam> displayItem = linkItem.getCurrentItem();
            if (displayItem != null) {
                MenuParam menuParam = displayItem.getValue();
                if (menuParam != null) {
                    String commands = data.getStringExtra("garvalio.link");
                    menuParam.setCommands(commands);

                    // getBooleanExtra defaults to true, so a missing changed extra also disables
                    // the menu.
                    if (data.getBooleanExtra("changed", true)) {
                        menuParam.setEnabled(false);
                    }
                    linkItem.setShowCornerMark(true);
                }
            }
        }
    }

    /**
     * Replaces the current send-report item with the param returned under param and rebuilds its
     * dialog. The corner mark follows whether a current item existed.
     */
    void onParamResult(Context context, Intent data) {
        ListBoxContent<SendReportParam> reportParamSlot = getListStates().getSendReportSlot(rootCmd);
        if (reportParamSlot != null) {
            ListBoxObjectItem<SendReportParam> reportDisplayItem = reportParamSlot.getCurrentItem();
            if (reportDisplayItem != null) {
                SendReportParam param = (SendReportParam) data.getParcelableExtra("param");
                reportDisplayItem.setValue(param);
                param.buildDialog(context, reportDisplayItem);
            }
            reportParamSlot.setShowCornerMark(reportDisplayItem != null);
        }
    }

    /**
     * When the picked URI resolves to a Ringtone, its title and URI are stored and the slot is
     * marked. A missing URI, or one that does not resolve, leaves the param as it was, redraws it
     * and clears the mark.
     */
    void onRingtoneResult(Context context, Intent data) {
        ListBoxContent<SoundParam> sound0ParamSlot = getListStates().getSoundSlot(rootCmd);
        if (sound0ParamSlot != null) {
            ListBoxObjectItem<SoundParam> sound0DisplayItem = sound0ParamSlot.getCurrentItem();
            if (sound0DisplayItem != null) {
                SoundParam param = sound0DisplayItem.getValue();
                Uri uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (uri != null) {
                    Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
                    if (ringtone != null) {
                        String name = ringtone.getTitle(context);
                        param.setTitleAndUri(name, uri.toString());
                        param.populateListItem(context, sound0DisplayItem);
                        sound0ParamSlot.setShowCornerMark(true);
                        return;
                    }
                }
                param.populateListItem(context, sound0DisplayItem);
                sound0ParamSlot.setShowCornerMark(false);
            }
        }
    }

    /**
     * Same pattern as onParamResult, applied to the alert slot with the AlertParam under
     * alertParam.
     */
    void onAlertResult(Context context, Intent data) {
        ListBoxContent<AlertParam> alert0ParamSlot = getListStates().getAlertSlot(rootCmd);
        if (alert0ParamSlot != null) {
            ListBoxObjectItem<AlertParam> alert0DisplayItem = alert0ParamSlot.getCurrentItem();
            if (alert0DisplayItem != null) {
                AlertParam param = (AlertParam) data.getParcelableExtra("alertParam");
                alert0DisplayItem.setValue(param);
                param.populate(context, alert0DisplayItem);
            }
            alert0ParamSlot.setShowCornerMark(alert0DisplayItem != null);
        }
    }

    /**
     * Writes the commands JSON from garvalio.link into the current CommandsParam, redraws it, and
     * marks the slot when a current item exists.
     */
    void onLinkResult(Context context, Intent data) {
        final ListBoxContent<CommandsParam> commandsParamSlot = getListStates().getCommandsSlot(rootCmd);
        if (commandsParamSlot != null) {
            final ListBoxObjectItem<CommandsParam> commandsDisplayItem = commandsParamSlot.getCurrentItem();
            if (commandsDisplayItem != null) {
                final CommandsParam commandsParam = commandsDisplayItem.getValue();
                String commands = data.getStringExtra("garvalio.link");
                commandsParam.setCommandsJson(commands);
                commandsParam.populateListItem(context, commandsDisplayItem);
            }
            commandsParamSlot.setShowCornerMark(commandsDisplayItem != null);
        }
    }

    /**
     * The corner mark shows only for a non-empty equation. With no current item the equation stays
     * null, so the mark is cleared.
     */
    void onMathResult(Context context, Intent data) {
        final ListBoxContent<EquationParam> equationParamSlot = getListStates().getEquationSlot(rootCmd);
        if (equationParamSlot != null) {
            final ListBoxObjectItem<EquationParam> equationDisplayItem = equationParamSlot.getCurrentItem();
            String equation = null;
            if (equationDisplayItem != null) {
                final EquationParam equationParam = equationDisplayItem.getValue();
                equation = data.getStringExtra("garvalio.math.equation");
                equationParam.setEquation(equation);
                equationParam.populateListItem(context, equationDisplayItem);
            }
            equationParamSlot.setShowCornerMark(!TextUtils.isEmpty(equation));
        }
    }

    /**
     * True when no selected answer in slot 1 or later is disabled. Empty slots and slots without a
     * current value count as valid.
     */
    private boolean allAnswersValid() {
        for (int i = 1, total = listStates.size(); i < total; i++) {
            final ListBoxContent<Param> boxItem = listStates.getSlotAt(i);
            if (boxItem != null) {

                final Param param = boxItem.getCurrentValue();
                if (param != null && !param.getEnabled()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Supplies the automatic value for step ix. When the root accepts a form there, it builds a
     * FormParam from the step's definition and the group's form names. rootCmd must be set. A null
     * result stops automatic advancing.
     */
    final Param getParam(int ix) {
        if (rootCmd.acceptsForm(ix) && !TextUtils.isEmpty(formName) && !TextUtils.isEmpty(formDbName)) {
            return new FormParam(rootCmd.getParams()[ix - 1], false, formName, formDbName);
        }
        return null;
    }

    /**
     * Checks the form chain in slots 1 to 3. A missing entry ends the check as complete, and a
     * disabled one fails it.
     */
    private boolean isQueryComplete() {
        final Param form = getListStates().getFormItemSlot(1);
        if (form == null) {
            return true;
        }
        if (!form.getEnabled()) {
            return false;
        }
        final Param query = getListStates().getForm(2);
        if (query == null) {
            return true;
        }
        if (!query.getEnabled()) {
            return false;
        }
        // Slot 3 is checked only when slot 2 holds a query, so a form, query and field chain needs
        // all three enabled.
        if (query.getKind() == ParamKind.QUERY) {
            final Param field = getListStates().getForm(3);
            if (field == null) {
                return true;
            }
            if (!field.getEnabled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Combines the parameter list, slot states, link names, both root commands and readOnly.
     * formName, formDbName, allowEmpty and the listener do not take part.
     */
    @Override
    public int hashCode() {
        int result = 31 * Param.hashParams(commands);
        result = 31 * result + listStates.hashCode();
        result = 31 * result + (linkNames != null ? linkNames.hashCode() : 0);
        result = 31 * result + (rootCmd != null ? rootCmd.hashCode() : 0);
        result = 31 * result + (originalRootCmd != null ? originalRootCmd.hashCode() : 0);
        result = 31 * result + (readOnly ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        final CommandType rootCmd = this.rootCmd;
        if (rootCmd == null) {
            return "ROOT null";
        }
        return rootCmd.name();
    }

    /**
     * Starts the chain at step ix with a context that has no presets. dbName becomes the title
     * that the guard in advance reads.
     */
    public void startButtonCommand(GroupContext host, int ix, String dbName, boolean fromEarlier) {
        ParamContext ctx = new ParamContext(host, this);
        ctx.setTitle(dbName);
        advance(ctx, null, ix, fromEarlier);
    }

    /**
     * rootCmd must be set before this is called.
     */
    public boolean isRootEditable() {
        return rootCmd.isEditable();
    }

    /**
     * Restores from JSON shaped as cmd plus values. An unknown cmd is logged and ignored.
     */
    public void fillInSections(GroupContext host, JSONObject json) {
        try {
            CommandType cmdType = CommandType.fromString(json.getString("cmd"), null);
            if (cmdType == null) {
                Log.d("SF", "fillInSections value=" + json.getString("cmd") + " Failed to build");
                return;
            }
            JSONArray values = json.getJSONArray("values");


            // A compound command is migrated first: its values are rewritten for cmd.getNext(),
            // and that command becomes the root.
            if (cmdType.isCompound()) {
                values = prepareValues(values, cmdType);
                cmdType = cmdType.getNext();
            }


            // forceChange true makes the restored command the baseline for isUnchanged.
            setRootCmd(cmdType, true, true);


            // selectObject reports whether slot 0 offers this command. If it does not, nothing is
            // restored and only a step-0 completion is sent.
            boolean isAdapter = listStates.getSlotAt(0).selectObject(rootCmd);
            if (isAdapter) {
                final CommandParam[] groupParam = rootCmd.getParams();
                if (groupParam == null) {
                    completionListener.onComplete(0, true, true);
                    return;
                }
                loadFromJson(host, groupParam, values);
            }
            else {
                completionListener.onComplete(0, true, true);
            }


        } catch (JSONException e) {
            // A JSON error is logged and swallowed, and the caller gets no completion for it.
            Log.d("SF", "JSONException " + e.getMessage());
        }
    }

    /**
     * Restores from a connection description. The formName argument, not the field, decides
     * whether processFrom keeps preset forms in edit mode.
     */
    public void loadParams(GroupContext host, CommandType cmdType, String formName, JSONObject json) {
        try {
            if (cmdType == null) {
                String connectionTypeStr = json.getString("type");
                ConnectionType connectionType = ConnectionType.fromString(connectionTypeStr, null);
                if (connectionType != null) {
                    cmdType = CommandType.fromConnection(connectionType);
                }
            }

            if (cmdType != null) {
                setRootCmd(cmdType, true, true);
                boolean isAdapter = listStates.getSlotAt(0).selectObject(rootCmd);
                if (isAdapter) {
                    final CommandParam[] groupParam = rootCmd.getParams();
                    // The presets are parsed against the root's params. When slot 0 does not offer
                    // the command, nothing runs and no completion is sent.
                    final List<Param> commands = CommandParam.parseCommands(groupParam, json);
                    ParamContext paramContext = new ParamContext(host, this, commands);
                    // A non-empty form name sets isResult, so preset FormParams stay as loaded
                    // instead of being replaced by getParam.
                    processFrom(paramContext, 1, groupParam, !TextUtils.isEmpty(formName));
                }
            }

        } catch (JSONException e) {
            Log.d("SF", "JSONException " + e.getMessage());
        }
    }

    /**
     * Like the other typed finders below, this returns the first entry of the commands list that
     * has the given class, or null.
     */
    public OverwriteFileParam getOverwriteFileParam() {
        return (OverwriteFileParam) findCommand(OverwriteFileParam.class);
    }

    public CommandType getRootCmd() {
        return rootCmd;
    }

    public MenuSlots getListStates() {
        return listStates;
    }

    /**
     * Returns null when no root is chosen.
     */
    public CommandView.ControlSlot[] getActions() {
        final CommandType rootCmd = this.rootCmd;
        if (rootCmd == null) {
            return null;
        }
        return rootCmd.getActions();
    }

    /**
     * ix indexes the commands list, and the field's name is looked up in dataSet.
     */
    public BaseField findField(FormDataSet dataSet, int ix) {
        final FieldParam field = getFieldAt(ix);
        if (field != null) {
            return dataSet.getItem(field.getFieldName());
        }
        return null;
    }

    public FieldParam getSelectedField() {
        return listStates.getNumberField(rootCmd);
    }

    /**
     * Points every FORM-kind entry of the commands list at dbName. Each such entry is cast to
     * FormParam.
     */
    void applyDbName(GroupContext host, String dbName) {
        final ArrayList<Param> commands = this.commands;
        if (commands != null && commands.size() > 0) {
            for (Param param : this.commands) {
                if (param.getKind() == ParamKind.FORM) {
                    ((FormParam) param).updateDataSetHash(host, dbName);
                }
            }
        }
    }

    /**
     * Uses the host's cached data set when the form has a hash and the cache returns one.
     * Otherwise it fetches by db and form name with the given mode and flags. Returns null when
     * commands[ix] is not a form.
     */
    FormDataSet openFormDataSet(GroupContext host, int ix, int mode, int flags) throws ValueMessageException {
        final FormParam form = getFormAt(ix);
        if (form != null) {
            String dbName = form.getDbName();
            if (form.isDataSetHashSet()) {
                FormDataSet dataSet = host.getCachedDataSet(dbName, form.getDataSetHash(), flags);
                if (dataSet != null) {
                    return dataSet;
                }
            }
            return host.fetchDataSet(dbName, form.getFormName(), mode, flags, "CommandGroup");
        }
        return null;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * A null param cannot be selected; otherwise the slot's setItem decides.
     */
    public boolean canSelect(int ix, Param param) {
        if (param == null) {
            return false;
        }
        return listStates.setItem(ix, param);
    }

    /**
     * Expects the form at commands[ix] and its field right after it, at ix + 1.
     */
    public BaseField openField(GroupContext host, int ix, int mode, int flags) throws ValueMessageException {
        final FormDataSet dataSet = openFormDataSet(host, ix, mode, flags);
        if (dataSet != null) {
            return findField(dataSet, ix + 1);
        }
        return null;
    }

    /**
     * Only FormParam, FieldParam and ReportParam values get a single-entry picker; other kinds
     * leave slot ix unchanged.
     */
    public void setSingleItem(Context context, int ix, Param param) {
        if (param instanceof FormParam) {
            final FormParam formParam = (FormParam) param;
            ArrayList items = new ArrayList<>();
            items.add(formParam.makeListBoxItem(context, true));
            setPickerItems(ix, items, null);
        }
        if (param instanceof FieldParam) {
            final FieldParam fieldParam = (FieldParam) param;
            ArrayList items = new ArrayList<>();
            items.add(fieldParam.makeListBoxItem(context, true));
            setPickerItems(ix, items, null);
        }
        if (param instanceof ReportParam) {
            final ReportParam reportParam = (ReportParam) param;
            ArrayList items = new ArrayList<>();
            items.add(reportParam.makeListBoxItem(context, true));
            setPickerItems(ix, items, null);
        }
    }

    /**
     * Loads the cached description of the form at commands[ix], ignoring errors, and returns its
     * name. Returns null when there is no form or no description.
     */
    String getFormLabel(GroupContext host, int ix) {
        final FormParam form = getFormAt(ix);
        if (form != null) {
            String dbName = form.getDbName();
            FormDb info = FormManager.getInstance()
                    .loadCached(host, dbName, FormManager.defaultProgress, FormDb.GuidMode.CONVERT_GUID_NO_REMOTES,
                            FormDb.ErrorMode.IGNORE_ERRORS, FormManager.defaultList);
            if (info != null) {
                return info.getName();
            }
        }
        return null;
    }

    public FormParam getSelectedForm() {
        return listStates.getFormItem(rootCmd);
    }

    /**
     * Uses the selection of the first PictureCropParam, and returns null when the commands list
     * has none.
     */
    PictureSource resolvePictureSource(GroupAccess groupAccess) {
        final PictureCropParam param = getFirstPage();
        if (param != null) {
            return new PictureSource(groupAccess, param.getSelected());
        }
        return null;
    }

    /**
     * Returns null when isRootActive is false or no root is set. Form commands serialize as a
     * query description; all others serialize as positional values.
     */
    public JSONObject toJsonState() throws JSONException {
        if (!isRootActive()) {
            return null;
        }
        if (rootCmd == null) {
            if (DEBUG) Log.d("SF", "CommandGroup without mRootCmd");
            return null;
        }
        return rootCmd.isFormCommand()
                ? toJsonQuery()
                : toJsonValues();
    }

    /**
     * Serializes the commands list, not the slots, using the same cmd and values keys that
     * fillInSections reads. rootCmd must be set.
     */
    public JSONObject toJsonCommands() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("cmd", rootCmd.toString());
        final JSONArray params = new JSONArray();
        if (commands != null) {
            for (Param param : commands) {
                params.put(param.toJson());
            }
        }
        json.put("values", params);
        return json;
    }

    /**
     * Each selected param writes its own keys into one object. Example indexes: form 1, query 2,
     * field 3, layout 4, menu 5; without a query they are form 1, field 2, layout 3, menu 4. A
     * missing form, slot-2 entry or field returns null and drops the partial object.
     */
    public JSONObject toJsonQuery() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("type", rootCmd.getTypeKey().toString());

        FormParam formParam = getListStates().getFormItemSlot(1);
        if (formParam == null) {
            return null;
        }

        formParam.writeExtra(json);


        Param param = null;
        int ix = 2;
        param = getListStates().getForm(ix);
        if (param == null) {
            return null;
        }

        // A query moves ix forward, so the field, layout and menu are each read one slot later.
        if (param.getKind() == ParamKind.QUERY) {
            final QueryParam queryParam = (QueryParam) param;
            queryParam.writeExtra(json);
            param = getListStates().getForm(++ix);
        }

        final FieldParam fieldParam = param != null && param.getKind() == ParamKind.FIELD
                ? (FieldParam) param
                : null;
        if (fieldParam == null) {
            return null;
        }
        fieldParam.writeExtra(json);
        param = getListStates().getForm(++ix);

        // Layout and menu are optional. A different kind at either index is skipped, but the index
        // still moves on.
        if (param != null && param instanceof LayoutParam)
        {
            param.writeExtra(json);
        }

        param = getListStates().getForm(++ix);

        if (param != null && param instanceof MenuParam)
        {
            param.writeExtra(json);
        }

        return json;
    }

    /**
     * Values are written in slot order from slot 1 and empty slots are skipped, so a gap shifts
     * later values one position earlier in the array.
     */
    public JSONObject toJsonValues() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("cmd", rootCmd.toString());
        final JSONArray values = new JSONArray();
        for (int i = 1, total = listStates.size(); i < total; i++) {
            final ListBoxContent<Param> boxItem = listStates.getSlotAt(i);
            if (boxItem != null) {

                final Param param = boxItem.getCurrentValue();
                if (param != null) {
                    final JSONObject elem = param.toJson();
                    values.put(elem);
                }
            }
        }
        json.put("values", values);
        return json;
    }

    /**
     * Returns null when the commands list has no QueryParam.
     */
    public SavedQuery getQueryBinding(GroupContext host, String key, FormDataSet.LoadMode mode) {
        QueryParam queryParam = (QueryParam) findCommand(QueryParam.class);
        return queryParam != null
                ? queryParam.createQuery(host, key, mode)
                : null;
    }

    public GroupVarParam getGroupVarParam() {
        return (GroupVarParam) findCommand(GroupVarParam.class);
    }
    public PictureRotateParam getPictureRotateParam() {
        return (PictureRotateParam) findCommand(PictureRotateParam.class);
    }

    /**
     * The index is zero-based into the commands list; an index at or past its size gives null.
     */
    public Param getCommandAt(int index) {
        if (commands != null && commands.size() > index) {
            return commands.get(index);
        }
        return null;
    }
    /**
     * Linear scan in list order where the first match wins; a null or empty list gives null.
     */
    public Param findCommand(Class clazz) {
        if (commands != null && commands.size() > 0) {
            for (Param param : commands) {
                if (clazz.isInstance(param)) {
                    return param;
                }
            }
        }
        return null;
    }

    public AlertParam getAlertParam() {
        return (AlertParam) findCommand(AlertParam.class);
    }

    public FieldParam getFieldAt(int i) {
        final Param param = getCommandAt(i);
        return param instanceof FieldParam
                ? (FieldParam) param
                : null;
    }

    public FormParam getFormAt(int i) {
        final Param param = getCommandAt(i);
        return param instanceof FormParam
                ? (FormParam) param
                : null;
    }

    public PictureCropParam getFirstPage() {
        return (PictureCropParam) findCommand(PictureCropParam.class);
    }

    public LayoutParam getLayoutParam() {
        return (LayoutParam) findCommand(LayoutParam.class);
    }

    public MenuParam getMenuParam() {
        return (MenuParam) findCommand(MenuParam.class);
    }

    public ReportParam getReportParam() {
        return (ReportParam) findCommand(ReportParam.class);
    }

    public SoundParam getSoundParam() {
        return (SoundParam) findCommand(SoundParam.class);
    }

    public AskDeleteParam getAskDeleteParam() {
        return (AskDeleteParam) findCommand(AskDeleteParam.class);
    }

    public SendReportParam getSendReportParam() {
        return (SendReportParam) findCommand(SendReportParam.class);
    }

    public StringParam getStringParamAt(int i) {
        final Param param = getCommandAt(i);
        return param instanceof StringParam
                ? (StringParam) param
                : null;
    }

    public List<String> getLinkNames() {
        return linkNames;
    }

    public ListBoxContent[] getListBoxes() {
        return listStates.getSlots();
    }

    public List<Param> getCommands() {
        return commands;
    }

    /**
     * Creates the list lazily, so getCommands returns null until the first call.
     */
    public void addCommand(Param param) {
        if (commands == null) {
            commands = new ArrayList<>();
        }
        commands.add(param);
    }

    /**
     * Restores from an already parsed list, with name as the context title, and makes the command
     * the new baseline. Nothing runs when slot 0 is missing or does not offer the command, or when
     * the command or params lack parameters.
     */
    public void addParams(GroupContext host, CommandType cmd, List<Param> params, String name) {
        if (DEBUG) Log.d("SF", "Add Params " + cmd);
        setRootCmd(cmd, true, true);
        final ListBoxContent rootBox = listStates.getSlotAt(0);
        if (rootBox != null && rootBox.selectObject(rootCmd)) {
            final CommandParam[] groupParam = rootCmd.getParams();
            if (groupParam != null && params != null) {
                ParamContext paramContext = new ParamContext(host, this, params);
                paramContext.setTitle(name);
                processFrom(paramContext, 1, groupParam, false);
            }
        }
    }

    /**
     * Expands group variables in the text of the StringParam at commands[ix]. Returns null when
     * that entry is not a StringParam.
     */
    public String resolveStringValue(GroupAccess groupAccess, int ix) {
        final StringParam stringParam = getStringParamAt(ix);
        if (stringParam != null) {
            return GroupVarsManager.INSTANCE.expandVariables(groupAccess, stringParam.getText());
        }
        return null;
    }

    /**
     * Installs adapter in slot ix. Selecting an item moves on to step ix + 1 with its value, the
     * owner can veto through confirmCommand, and the confirmation handler always emits true.
     */
    public void loadAdapter(final ParamContext ctx, final int ix, ListAdapter adapter, boolean isEdit) {
        final ListBox.ItemSelectionListener<ListBoxObjectItem<Param>> selectionListener =
                new ListBox.ItemSelectionListener<ListBoxObjectItem<Param>>() {

                    @Override
                    public void onItemSelected(View view, int position, ListBoxObjectItem<Param> item) {
                        advance(ctx, item.getValue(), ix + 1, false);
                    }

                    @Override
                    public boolean onItemSelectable(View view, int position, ListBoxObjectItem<Param> item) {
                        // state 2 marks an item whose variables are edited in place
                        if (item.getState() == 2) {
                            // Items in that state are refused with an exception here, instead of
                            // opening the variable dialog that loadItems offers.
                            throw new IllegalStateException("CommandGroup EDIT_VARS for Adapter not completed");
                        }
                        return confirmCommand(item.getValue());
                    }

                };
        // getConfirmation never emits false, so this handler does not block a selection.
        final ListBoxContent.ItemSelectionHandler<ListBoxObjectItem<Param>> confirmationHandler =
                new ListBoxContent.ItemSelectionHandler<ListBoxObjectItem<Param>>() {
                    @Override
                    public Observable<Boolean> select(View view, int position, ListBoxObjectItem<Param> item) {
                        return getConfirmation(item.getValue());
                    }
                };
        listStates.setAdapterSlot(ix, isEdit, adapter, confirmationHandler, selectionListener);
    }

    /**
     * Recycler version of loadAdapter, with the same selection, veto and confirmation rules.
     */
    public <T extends Param> void loadList(final ParamContext ctx, final int ix,
                                           ListBoxRecyclerAdapter<ListBoxObjectItem<T>, ? extends RecyclerView.ViewHolder> adapter,
                                           boolean isEdit) {
        final ListBox.ItemSelectionListener<ListBoxObjectItem<T>> selectionListener =
                new ListBox.ItemSelectionListener<ListBoxObjectItem<T>>() {

                    @Override
                    public void onItemSelected(View view, int position, ListBoxObjectItem<T> item) {
                        advance(ctx, item.getValue(), ix + 1, false);
                    }

                    @Override
                    public boolean onItemSelectable(View view, int position, ListBoxObjectItem<T> item) {
                        // state 2 marks an item whose variables are edited in place
                        if (item.getState() == 2) {
                            throw new IllegalStateException("CommandGroup EDIT_VARS for Adapter not completed");
                        }
                        return confirmCommand(item.getValue());
                    }

                };
        final ListBoxContent.ItemSelectionHandler<ListBoxObjectItem<T>> confirmationHandler =
                new ListBoxContent.ItemSelectionHandler<ListBoxObjectItem<T>>() {
                    @Override
                    public Observable<Boolean> select(View view, int position, ListBoxObjectItem<T> item) {
                        return getConfirmation(item.getValue());
                    }
                };

        listStates.setRecyclerSlots(ix, isEdit, adapter, confirmationHandler, selectionListener);
    }

    /**
     * Fills a slot with root command items. The constructors pass fixed true when only one command
     * is offered.
     */
    public void addListBoxes(int ix, List<ListBoxObjectItem<CommandType>> items,
                             ListBox.ItemSelectionListener<ListBoxObjectItem<CommandType>> listener, boolean fixed,
                             ListBoxContent.SelectionClearMode clearMode) {
        listStates.setListSlots(ix, items, fixed, clearMode, listener);
    }

    /**
     * Fills slot nextIx with listItems. A picked StringParam opens the text editor first, and
     * other values advance to nextIx + 1 at once.
     */
    public <U extends Param> void loadItems(final ParamContext ctx, final int nextIx, List<ListBoxObjectItem<U>> listItems, final ListBoxContent.SelectionClearMode delSelection, final ItemsProvider<U> provider) {
        listStates.setListSlots(nextIx, listItems, false, delSelection, new ListBox.ItemSelectionListener<ListBoxObjectItem<U>>() {
            @Override
            public void onItemSelected(View view, int position, ListBoxObjectItem<U> item) {
                final Param param = item != null ? item.getValue() : null;

                if (param instanceof StringParam) {
                    // Text parameters are typed in first, then the chain continues
                    if (!showStringEditor(ctx.getHost(), nextIx, (result, text) -> {
                        // Only a result of -1 stores the text and continues. Any other result
                        // leaves the chain stopped at this step with the text unchanged.
                        if (result == -1) {
                            setEditText(ctx.getHost().context, nextIx, text);
                            advance(ctx, param, nextIx + 1, false);
                        }
                    })) {
                        // When no editor can be shown, such as when the slot's current item is not
                        // a StringParam, the chain continues without editing.
                        advance(ctx, param, nextIx + 1, false);
                    }
                }
                else {
                    advance(ctx, param, nextIx + 1, false);
                }

            }

            @Override
            public boolean onItemSelectable(final View view, int position, ListBoxObjectItem<U> item) {
                // state 2 marks an item whose variables are edited in place
                if (item.getState() == 2) {
                    // After the dialog's callback runs, the slot gets fresh items from provider
                    // and a ListBox view is redrawn. provider must therefore be non-null for items
                    // in this state.
                    new GroupVariableDialog(ctx.getHost(), new Runnable() {
                        @Override
                        public void run() {
                            listStates.updateListItems(nextIx, provider.getItems(ctx.getContext()));
                            if (view instanceof ListBox) {
                                ((ListBox) view).refresh();
                            }
                        }
                    }).show();
                    // Returning false keeps the tapped item from being selected.
                    return false;
                }
                // Any other item needs the owner's consent, or is allowed when no listener is set.
                return commandListener != null
                        ? commandListener.onConfirm(CommandGroup.this, false, item.getValue())
                        : true;
            }
        });
    }

    /**
     * Installs a picker in slot ix whose selection restarts the chain at ix + 1. The title is a
     * form's db name, or null for other values. Every item value must be a Param for the cast
     * below.
     */
    public <T> void setPickerAdapter(final int ix, ListAdapter adapter, boolean isEdit) {
        listStates.setListSlot(ix, adapter, isEdit, new ListBoxContent.ItemSelectionHandler<ListBoxObjectItem<T>>() {
            @Override
            public Observable<Boolean> select(View view, int position, ListBoxObjectItem<T> item) {
                return getConfirmation(item.getValue());
            }
        }, new ListBox.ItemSelectionListener<ListBoxObjectItem<T>>() {
            @Override
            public boolean onItemSelectable(View view, int position, ListBoxObjectItem<T> item) {
                if (commandListener != null) {
                    return commandListener.onConfirm(CommandGroup.this, false, item.getValue());
                }
                return true;
            }

            @Override
            public void onItemSelected(View view, int position, ListBoxObjectItem<T> item) {
                Param param = (Param) item.getValue();
                String dbName = param instanceof FormParam ? ((FormParam) param).getDbName() : null;
                startButtonCommand(host, ix + 1, dbName, false);
            }
        });
    }

    public <T extends Param> void setPickerRecycler(final int ix,
                                                    ListBoxRecyclerAdapter<ListBoxObjectItem<T>, ? extends RecyclerView.ViewHolder> adapter,
                                                    boolean isEdit) {
        listStates.setRecyclerSlot(ix, adapter, isEdit, new ListBoxContent.ItemSelectionHandler<ListBoxObjectItem<T>>() {
            @Override
            public Observable<Boolean> select(View view, int position, ListBoxObjectItem<T> item) {
                return getConfirmation(item.getValue());
            }
        }, new ListBox.ItemSelectionListener<ListBoxObjectItem<T>>() {
            @Override
            public boolean onItemSelectable(View view, int position, ListBoxObjectItem<T> item) {
                if (commandListener != null) {
                    return commandListener.onConfirm(CommandGroup.this, false, item.getValue());
                }
                return true;
            }

            @Override
            public void onItemSelected(View view, int position, ListBoxObjectItem<T> item) {
                Param param = item.getValue();
                String dbName = param instanceof FormParam ? ((FormParam) param).getDbName() : null;
                startButtonCommand(host, ix + 1, dbName, false);
            }
        });
    }

    /**
     * listener may be null, which is how setSingleItem calls it.
     */
    public <U> void setPickerItems(int ix, List<ListBoxObjectItem<U>> items, ListBox.ItemSelectionListener listener) {
        listStates.setEntrySlot(ix, items, listener);
    }

    /**
     * Launches the alert builder for the AlertParam selected at step ix. Returns false for step 0
     * or when none is selected. onAlertResult reads the param back from the alertParam extra.
     */
    boolean openAlertBuilder(GroupContext host, int ix, int requestCode) {
        if (ix > 0) {
            AlertParam alertParam = getListStates().getAlertItem(ix);
            if (alertParam != null) {
                AlertBuilderAct.startAlertBuilder(host.getActivity(), alertParam, requestCode);
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a text dialog for the StringParam currently selected at step ix. It is prefilled with
     * the param's text (none when empty) and uses the param's input type. Returns false for step
     * 0, no current item or another kind, so the caller can continue without editing. Slot ix must
     * hold a box.
     */
    boolean showStringEditor(GroupContext host, int ix, YesNoDialog.EditResultListener listener) {
        if (ix > 0) {
            ListBoxObjectItem item = getListStates().getSlotAt(ix).getCurrentItem();
            if (item != null) {
                Object value = item.getValue();
                if (value instanceof StringParam) {
                    StringParam stringParam = (StringParam) value;
                    YesNoDialog dialog = new YesNoDialog(host, stringParam.getTitleResId(),
                            TextUtils.isEmpty(stringParam.getText()) ? null : SpannedString.valueOf(stringParam.getText()),
                            stringParam.getHintResId(), true, listener);
                    dialog.setInputType(stringParam.getInputType());
                    dialog.show();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs a CommandsParam at step ix and a selected form, since the form's db and form names are
     * put into the intent.
     */
    boolean openButtonCommands(GroupContext host, int ix, int requestCode) {
        if (ix > 0) {
            CommandsParam commandsParam = getListStates().getCommandsItem(ix);
            if (commandsParam != null) {
                FormParam form = getSelectedForm();
                Intent intent = ButtonCommandsAct.buildIntent(host, commandsParam.getCommandsString(), form.getDbName(),
                        form.getFormName(), null, null, true, null, false);
                host.getActivity().startActivityForResult(intent, requestCode);
                return true;
            }
        }
        return false;
    }

    /**
     * Launches the formula editor for the EquationParam at step ix. An IF_TEST edits a boolean. An
     * EQUATION takes its value kind from the selected field: first from the form schema under the
     * alias-resolved db name, then, if the schema lacks the field, from the equation field list,
     * where the last matching key wins.
     */
    boolean openMath(GroupContext host, int ix, int requestCode) {
        if (ix > 0) {
            EquationParam equationParam = getListStates().getTypedItem(EquationParam.class, ix);
            if (equationParam != null) {
                FormParam form = getSelectedForm();
                String dbName = FormAliases.getInstance().resolve(form.getDbName());
                ValueKind valueKind = null;
                String label;
                switch (equationParam.getType()) {
                    case IF_TEST:
                        valueKind = ValueKind.BOOLEAN;
                        label = host.getResourceString(ResourceIds.bool);
                        break;
                    case EQUATION: {
                        FieldParam field = getSelectedField();
                        if (field != null) {
                            label = field.getDisplayName();
                            FormFields.FieldRef fieldRef = FormFields.findField(host, dbName, field.getFieldName());
                            if (fieldRef == null) {
                                // This fallback uses the group's own host and the unresolved db
                                // name.
                                for (FormField info : FieldQueries.getEquationFields(this.host, true, form.getDbName())) {
                                    if (field.getFieldName().equals(info.getKey())) {
                                        valueKind = info.getFieldType();
                                    }
                                }
                                break;
                            }
                            valueKind = fieldRef.getField().getValueKind();
                            break;
                        }
                    }
                    // without a selected field there is no label
                    default:
                        label = null;
                        break;
                }
                // The kind is null for any other type, for an EQUATION without a selected field,
                // and for a field missing from the fallback list too; nothing opens then.
                if (valueKind == null) {
                    return false;
                }
                Intent intent = MathAct.buildIntent(host, form.getDbName(), equationParam.getEquation(), label, valueKind);
                host.getActivity().startActivityForResult(intent, requestCode);
                return true;
            }
        }
        return false;
    }

    /**
     * The slot states decide through isFilled(rootCmd). toJsonState and isUnchanged both check
     * this first.
     */
    public boolean isRootActive() {
        return listStates.isFilled(rootCmd);
    }

    /**
     * Only CUSTOM menus open; all others return false. A selected form supplies the names and,
     * when localRemote is null, a default map built from its db name. Without a form, the given
     * names are used and the map is attached only if it was supplied.
     */
    boolean openMenuCommands(GroupContext host, int ix, int requestCode, String formName, String formDbName,
                             HashMap<String, String> localRemote) {
        if (ix > 0) {
            MenuParam menuParam = getListStates().getMenuItemAt(ix);
            if (menuParam != null && menuParam.getMenuType() == MenuParam.MenuType.CUSTOM) {
                Intent intent = host.newIntent(MenuCommandsAct.class);
                intent.putExtra("garvalio.link", menuParam.getCommandsJson());
                intent.putExtra("menuGroup", menuParam.getType().getMenuGroup().name());
                FormParam form = getSelectedForm();
                if (form != null) {
                    intent.putExtra("formname", form.getFormName());
                    String dbName = form.getDbName();
                    intent.putExtra("formDbName", dbName);
                    if (localRemote == null) {
                        localRemote = MenuAction.toMap(dbName, null, dbName, null, null, null);
                    }
                }
                else {
                    intent.putExtra("formname", formName);
                    intent.putExtra("formDbName", formDbName);
                }
                if (localRemote != null) {
                    intent.putExtra("local_remote", new ParcelableStringMap(localRemote));
                }
                host.getActivity().startActivityForResult(intent, requestCode);
                return true;
            }
        }
        return false;
    }

    /**
     * Resumes at the first empty slot with a fresh context. A result of -1 leaves nothing to run.
     */
    public void restart(GroupContext host) {
        final CommandType rootCmd = this.rootCmd;
        if (rootCmd != null) {
            CommandParam[] groupParam = rootCmd.getParams();
            if (groupParam != null) {
                int ix = listStates.firstEmptyIndex();
                if (ix > -1) {
                    advanceFrom(new ParamContext(host, this), groupParam, ix);
                }
            }
        }
    }

    /**
     * Requires a send-report param at step ix, a form in slot 1 and a non-empty sync id for that
     * form's db.
     */
    boolean openSendReport(GroupContext host, int ix, int requestCode) {
        if (ix > 0) {
            SendReportParam sendReportParam = getListStates().getReportItem(ix);
            FormParam form = getListStates().getFormItemSlot(1);
            if (sendReportParam != null && form != null) {
                String reportPath = FormStore.getSyncIdByDbName(host.groupAccess.sysAccess, form.getDbName());
                if (!TextUtils.isEmpty(reportPath)) {
                    SendReportBuilderAct.start(host, reportPath, sendReportParam, requestCode);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the system ringtone picker preloaded with the param's title and current URI.
     * onRingtoneResult reads the picked URI back.
     */
    boolean openRingtonePicker(GroupContext host, int ix, int requestCode) {
        if (ix > 0) {
            SoundParam soundParam = getListStates().getSoundItem(ix);
            if (soundParam != null) {
                Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
                intent.putExtra("android.intent.extra.ringtone.TYPE", 2);
                intent.putExtra("android.intent.extra.ringtone.TITLE", soundParam.getTitle());
                intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", soundParam.getUri());
                host.getActivity().startActivityForResult(intent, requestCode);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the commands list has no ProcessParam.
     */
    public ProcessingRecord getFormSource(GroupAccess groupAccess, String formKey) {
        ProcessParam param = (ProcessParam) findCommand(ProcessParam.class);
        return param != null
                ? param.findProcessRecord(groupAccess, formKey)
                : null;
    }

    /**
     * Always asks with popup false; without a listener every item is allowed.
     */
    public boolean confirmCommand(Object object) {
        return commandListener != null
                ? commandListener.onConfirm(this, false, object)
                : true;
    }

    /**
     * Emits true for every value, so the confirmation handlers installed by the load methods never
     * block a selection.
     */
    public Observable<Boolean> getConfirmation(Object object) {
        return Observable.just(Boolean.TRUE);
    }

    /**
     * nextIx is the step reached. fromEarlier decides whether completionListener passes the event
     * on.
     */
    public interface CompletionListener {
        void onComplete(int nextIx, boolean fromEarlier, boolean forward);
    }

    /**
     * Rebuilds a slot's items; loadItems calls it after the group-variable dialog closes.
     */
    public interface ItemsProvider<U> {
        List<ListBoxObjectItem<U>> getItems(Context context);
    }

    String getFormDbName(int i) {
        final FormParam form = getFormAt(i);
        if (form != null) {
            return form.getDbName();
        }
        return null;
    }

    public String getFormName() {
        return formName;
    }

    /**
     * Returns the title from the root's resource when its id is positive, otherwise an UNKNOWN
     * label with the command name. Returns null when there is no root.
     */
    public String getTitle(Context context) {
        final CommandType rootCmd = this.rootCmd;
        if (rootCmd != null) {
            int titleRes = rootCmd.getTitleRes();
            if (titleRes > 0) {
                return context.getString(titleRes);
            }
            return "UNKNOWN " + this.rootCmd.toString();
        }
        return null;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * STOP and CONTINUE both count as stopped.
     */
    public boolean isStopped() {
        return rootCmd == CommandType.STOP || rootCmd == CommandType.CONTINUE;
    }
    /**
     * When isRootActive is false, the group counts as unchanged. A root that differs from the
     * baseline, or only one of them null, counts as changed. With the same root, the result is
     * whether the form chain or every answer is still enabled.
     */
    public boolean isUnchanged() {
        if (!isRootActive()) {
            return true;
        }

        if (rootCmd == null && originalRootCmd == null) {
            return true;
        }

        if (originalRootCmd == null || rootCmd == null) {
            if (DEBUG) Log.d("SF", "mRootCmd == null || mOriginalRootCmd == null");
            return false;
        }

        if (originalRootCmd != rootCmd) {
            if (DEBUG) Log.d("SF", "mOriginalRootCmd != mRootCmd");
            return false;
        }

        return rootCmd.isFormCommand()
                ? isQueryComplete()
                : allAnswersValid();
    }

    /**
     * Gates the debug log lines and defaults to false.
     */
    private static boolean DEBUG;

    /**
     * Clears the state of the slot for step i.
     */
    public void removeAt(int i) {
        listStates.clearSlot(i);
    }
}
