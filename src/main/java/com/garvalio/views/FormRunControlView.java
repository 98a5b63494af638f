/*
 * Hosts a form-entry screen that shows one database record at a time on two RunView pages, the
 * current page and a back page kept one page width to its side, so a swipe or a pull-button tap
 * can slide to the next or previous record of a shared CursorHolder session. onResumeView either
 * loads the form asynchronously through loadAndShow, or restores pages that are already bound
 * through restoreState. loadAndShow opens the data sets, binds both pages and runs pending
 * commands parsed from JSON. A swipe moves through VIEW_LOCKED, LOOSING_FOCUS, SCROLLING and
 * ANIMATING: focus is cleared and unsaved changes are confirmed, the back page loads on a
 * subscription, and scroller ticks drive scrollBy3 until the offset reaches a full page and the
 * pages swap. Command results from CommandExecuter go through handleResult and handleFormResult,
 * which switch layouts, clear or reload records and apply field commands to the pages.
 */
package com.garvalio.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;

import com.garvalio.DimenIds;
import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.activities.BasePermissionActivity;
import com.garvalio.activities.FormRunAct;
import com.garvalio.activities.RectLayoutListener;
import com.garvalio.activities.ResultProvider;
import com.garvalio.activities.RunActState;
import com.garvalio.commands.CommandExecuter;
import com.garvalio.commands.CommandFactory;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandResult;
import com.garvalio.commands.CommandStatus;
import com.garvalio.commands.CommandType;
import com.garvalio.o.param.FieldParam;
import com.garvalio.o.param.FormParam;
import com.garvalio.o.param.KeyboardVisibility;
import com.garvalio.o.param.ListParam;
import com.garvalio.o.param.MenuParam;
import com.garvalio.o.param.ShowKeyboardParam;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.GestureController;
import com.garvalio.common.LruCache;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.SailUtils;
import com.garvalio.common.ViewAnimator;
import com.garvalio.data.CursorHolder;
import com.garvalio.data.CursorManager;
import com.garvalio.data.FormAccess;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;
import com.garvalio.data.QueryBuilder;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.items.FormController;
import com.garvalio.form.items.FormItem;
import com.garvalio.entry.format.DateRunControl;
import com.garvalio.entry.format.PhotoData;
import com.garvalio.entry.format.PictureField;
import com.garvalio.entry.format.SignatureField;
import com.garvalio.entry.format.TextField;
import com.garvalio.entry.format.TextFieldControl;
import com.garvalio.entry.format.TimeField;
import com.garvalio.entry.format.TimestampField;
import com.garvalio.form.layout.FormLayout;
import com.garvalio.form.layout.PageLayoutSet;
import com.garvalio.form.layout.ScreenSize;
import com.garvalio.form.layout.ScreenSizeManager;
import com.garvalio.forms.views.PictureFieldView;
import com.garvalio.reports.PdfReportBuilder;
import com.garvalio.rx.LoggingSubscriber;
import com.garvalio.dialogs2.YesNoDialog;
import com.garvalio.form.ProgressDialogController;
import com.garvalio.views.popup.TipTrigger;

import rx.Observable;
import rx.Single;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives keyboard visibility changes from the popup layout through onKeyboardVisibilityChanged,
 * and command results from CommandExecuter through handleFormResult.
 */
public class FormRunControlView extends ScrollGestureLayout implements PopupViewLayout.KeyboardListener, CommandExecuter.ResultHandler {

    /**
     * Keeps a FormDataSet together with the GroupContext it was opened in, so the loader can pass
     * the first page's pair and the optional back page's pair as single values.
     */
    private static class ViewPair {
        final GroupContext context;
        final FormDataSet dataSet;
        private FormAccess cachedPages;

        ViewPair(FormDataSet data, GroupContext context) {
            this.dataSet = data;
            this.context = context;
        }

        /**
         * Looks the form up by the data set's form name on the first call and reuses that
         * FormAccess afterwards; a null lookup result is not kept, so the next call looks it up
         * again.
         */
        FormAccess getPageList() {
            if (cachedPages == null)
                this.cachedPages = context.groupAccess.findForm(dataSet.getFormName());
            return cachedPages;
        }
    }

    /**
     * Fields are written and read in the same order: stash, flag as 1 or 0, data-set state presence
     * as 1 or 0, then data-set state when present.
     * Changing one side requires changing the other.
     */
    public static class SavedState implements Parcelable {
        /**
         * Parcelable needs this creator; it rebuilds the state through the private Parcel
         * constructor, which reads the fields in the order writeToParcel wrote them.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        /**
         * Null when the page had no data-set state to save; in that case writeToParcel writes the
         * presence flag 0 and no state after it.
         */
        FormDataSet.SavedState dataSetState;
        /**
         * Read by createViewContext only when groupContextStashed is true, to rebuild the page's
         * GroupContext rather than copying the shared one.
         */
        public int groupContextStash;

        public boolean groupContextStashed;

        @Override
        public String toString() {
            return "SavedState{" +
                    ", groupContextStash= " + groupContextStash +
                    ", groupContextStashed= " + groupContextStashed + "}";
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(groupContextStash);
            out.writeInt(groupContextStashed ? 1 : 0);
            out.writeInt(dataSetState != null ? 1 : 0);
            if (dataSetState != null) dataSetState.writeToParcel(out, flags);
        }

        SavedState() {
        }

        private SavedState(Parcel in) {
            this.groupContextStash = in.readInt();
            groupContextStashed = in.readInt() == 1;
            if (in.readInt() == 1)
                dataSetState = FormDataSet.SavedState.CREATOR.createFromParcel(in);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Told whether loading or restoring succeeded; okay is false when loadFormDb found nothing to
     * show or the load chain failed, and errors holds the messages gathered while the form was
     * opened.
     */
    public interface ResultCallback {
        void onResult(boolean okay, ArrayList<String> errors);
    }


    /**
     * Hands the text to the current page's setRecordValue; the back page is not touched.
     */
    public void setPendingText(String text) {
        currentView().setRecordValue(text);
    }

    public interface KeyHandler {
        int onKey(GestureController.GestureType type, float direction);
    }

    /**
     * NEXT pairs with a negative offset of one page width and LAST with a positive one, as
     * offsetForDirection and directionOf map them.
     */
    private enum SlideDirection { NONE, NEXT, LAST }

    /**
     * VIEW_LOCKED is the resting state; LOOSING_FOCUS lasts while focus is cleared and unsaved
     * changes are checked; SCROLLING follows an accepted check; ANIMATING is set by animateScroll
     * while the scroller moves the pages.
     */
    private enum ViewState {
        VIEW_LOCKED, LOOSING_FOCUS, SCROLLING, ANIMATING
    }

    private FormRenderer settings;
    private ImageButton rightPull;
    private ImageButton leftPull;
    /**
     * Read once from resources in onFinishInflate and passed to every page measure.
     */
    private int formBottomPadding;
    /**
     * Set true by updatePullButtons when either neighbour record exists; canSwipe depends on it,
     * so clearing it blocks swipes until updatePullButtons runs again with an open session.
     */
    private boolean pullButtonsVisible;
    /**
     * Index into formViews of the page being shown, 0 or 1; swapViews toggles it and backView
     * returns the other slot.
     */
    private int activeIndex = 0;
    /**
     * Query built for the form in loadFormDb and passed with formSession to every record load and
     * session reset.
     */
    private QueryBuilder recordSet;
    /**
     * Cursor session over the records being browsed; loads acquire it and release it when they
     * end, and releaseSession sets it to null, which turns off pull buttons and swipe checks.
     */
    private CursorHolder formSession;
    /**
     * Shared by both pull buttons; updatePullButtons resets it and sets an 800 ms duration each
     * time a button becomes visible.
     */
    private AlphaAnimation fadeAnimation = new AlphaAnimation(0.0F, 1.0F);
    private ViewState viewState = ViewState.VIEW_LOCKED;
    private boolean readOnly;
    /**
     * Height from the last onMeasure height spec; used as the visible height for keyboard
     * scrolling, pull-button placement and the seam line.
     */
    private int viewHeight;
    /**
     * Width of one page; a full slide moves the pages by this many pixels, and animation time is
     * scaled against it.
     */
    private int pageWidth;
    /**
     * Horizontal distance requested while the back page is loading or focus is being checked;
     * reaching plus or minus pageWidth means a full slide is wanted.
     */
    private int swipeOffset;
    /**
     * Set by prepareFocusedSave and read once by isItemFocused, which clears it.
     */
    private TextFieldControl lastFocusedItem;
    /**
     * Last value the scroller reported to scrollListener; animateScroll resets it to 0 so the
     * first tick of a new animation is measured from 0.
     */
    private int scrollDelta;

    /**
     * Clears confirmingSave first so scrollBy3 is not blocked by an earlier save prompt.
     */
    public void onNavigationEvent(int direction) {
        confirmingSave = false;
        switch (direction) {
            // Code 9 slides forward and code 10 backward after the focused field is committed; any
            // other code only refreshes the pull buttons.
            case 9:
                scrollForwardAfterFocus(null);
                break;
            case 10:
                scrollBackwardAfterFocus(null);
                break;
            default:
                updatePullButtons();
                break;
        }
    }

    /**
     * Routes keyboard show and hide events from the popup layout to onKeyboardVisibilityChanged.
     */
    public void registerKeyListener() {
        getPopupViewLayout().setOnKeyboardListener(this);
    }

    public void onPopupLayoutAttached(PopupViewLayout view) {
    }

    /**
     * Each request code is paired with one control type: the Intent's item.name extra names the
     * control on the current page, which is cast to that type and given the returned values, with
     * -1 for any int extra that is missing. Results other than RESULT_OK and unknown codes change
     * nothing.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    String name = data.getStringExtra("item.name");
                    DateRunControl calendar = (DateRunControl) currentView().getControl(name);
                    calendar.setDate(data.getIntExtra("calendar.year", -1), data.getIntExtra("calendar.month", -1), data.getIntExtra("calendar.day", -1));
                }
                break;

            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    String name = data.getStringExtra("item.name");
                    TimeField control = (TimeField) currentView().getControl(name);
                    control.refreshValue(data.getIntExtra("time.hour", -1), data.getIntExtra("time.min", -1));
                }
                break;

            case 16:
                if (resultCode == Activity.RESULT_OK) {
                    String name = data.getStringExtra("item.name");
                    TimestampField control = (TimestampField) currentView().getControl(name);
                    control.setTimeFromClock(data.getIntExtra("time.hour", -1), data.getIntExtra("time.min", -1));
                }
                break;

            case 15:
                if (resultCode == Activity.RESULT_OK) {
                    String name = data.getStringExtra("item.name");
                    TimestampField control = (TimestampField) currentView().getControl(name);
                    control.setDate(data.getIntExtra("calendar.year", -1), data.getIntExtra("calendar.month", -1), data.getIntExtra("calendar.day", -1));
                }
                break;

            case 17:
                if (resultCode == Activity.RESULT_OK) {
                    String name = data.getStringExtra("item.name");
                    SignatureField control = (SignatureField) currentView().getControl(name);
                    control.applySignatureValue(data.getStringExtra("sig"));
                }
                break;

            case 13:
                if (resultCode == Activity.RESULT_OK) {
                    String name = data.getStringExtra("item.name");
                    TextField control = (TextField) currentView().getControl(name);
                    String fileName = data.getStringExtra("file");
                    control.setText2(fileName);
                }
                break;

            case 18:
                if (resultCode == Activity.RESULT_OK) {
                    String name = data.getStringExtra("item.name");
                    TimestampField control = (TimestampField) currentView().getControl(name);
                    control.refreshView2();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns null when the current page has no form or the form has no item with that name.
     */
    public FormItem getFormItem(String fieldName) {
        return findFormItem(currentView(), fieldName);
    }

    /**
     * Creates the state holder when none is passed, then lets the current page fill it; the back
     * page saves nothing.
     */
    public SavedState ensureSavedState(SavedState savedState) {
        if (savedState == null) savedState = new SavedState();
        currentView().saveState(savedState);
        return savedState;
    }

    /**
     * Stores the list position in runState before the session is released, so a later loadFormDb
     * or restoreState can return to the same record.
     */
    public void onPauseView() {
        // save the position we are on
        if (formSession != null) {
            runState.setListPos(currentView().getPosition());
        }
        releaseSession("onPause");
        // Both pages give up their forms; onResumeView then takes the loadAndShow path, because
        // page 0 reports no form.
        formViews[0].releaseForm();
        formViews[1].releaseForm();
    }

    /**
     * The LruCache built here is not kept in a field.
     */
    public FormRunControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        new LruCache<>(5);
        // The scroller reports absolute animated values, and each tick passes scrollBy3 the
        // previous value minus the new one. For example, values 40 then 100 give scrollBy3(-40)
        // and then scrollBy3(-60).
        scrollListener = new ViewAnimator.IntCallback() {
            @Override
            public void onInt(int scrolledTo) {
                scrollBy3(scrollDelta - scrolledTo);
                scrollDelta = scrolledTo;
            }
        };
    }


    /**
     * The right pull button asks for the next record and the left one for the previous record.
     */
    public void onPullClick(View v) {
        if (v.getId() == ViewIds.rightPull) handleNavigation(SlideDirection.NEXT);
        if (v.getId() == ViewIds.leftPull) handleNavigation(SlideDirection.LAST);
    }

    /**
     * Stores the shared context and run state used by every later load, then replaces any earlier
     * session with a new one created from the current page's data set.
     */
    public void onResumeView(GroupContext context, FormRenderer settings, RunActState runState, String formName, FormLayout initialLayout, SavedState savedState, String extraJson, ResultCallback callback) {
        this.groupContext = context;
        this.runState = runState;
        // Commands parsed from the extra JSON become pendingChanges, which the save paths run; a
        // parse failure leaves pendingChanges as it was.
        if (!TextUtils.isEmpty(extraJson)) {
            try {
                JSONObject obj = new JSONObject(extraJson);
                pendingChanges = CommandFactory.parseCommandObject(groupContext, obj);
            } catch (JSONException e) {
                // ignore
            }
        }
        this.settings = settings;
        // Releasing before creating keeps the view from holding two sessions across repeated
        // resumes.
        releaseSession("On Resume before make");
        formSession = runState.createRunner(context.groupAccess, getCurFormDataSet(), "FormRunControlView onResume");

        // Page 0 has no form on the first resume or after onPauseView; otherwise the bound pages
        // are reused, and a saved state is refused because they already hold their state.
        if (formViews[0].getForm() == null) {
            loadAndShow(runState, savedState, initialLayout, formName, callback);
        } else {
            if (savedState != null)
                throw new IllegalArgumentException("FormRunControlView has saved State on restore views which it should not.");
            restoreState(context, runState, initialLayout, callback);
        }
    }

    /**
     * When the keyboard appears, the focused view's position is taken relative to this view's top
     * on screen. If its bottom lies below the visible height, the view scrolls by the overflow,
     * capped at the field's top distance so the field's top stays in view. Example: top 500,
     * bottom 900, viewHeight 700 gives an overflow of 200, and min(200, 500) scrolls by 200.
     */
    @Override
    public void onKeyboardVisibilityChanged(boolean attached) {
        if (attached) {
            // adjust scroll position so input view shows
            View focus = findFocus();
            if (focus != null) {
                Rect windowRect = SailUtils.getScreenRect(this);
                Rect fieldRect = SailUtils.getScreenRect(focus);
                int topOveHang = fieldRect.top - windowRect.top;
                int botOverflow = fieldRect.bottom - windowRect.top;
                if (viewHeight < botOverflow) {
                    int diff = botOverflow - viewHeight;
                    int scrollDelta = Math.min(diff, topOveHang);
                    animateScrollTo(getScrollY() + scrollDelta);
                }
            }
        } else {
            // When the keyboard hides, a scroll past the content length is pulled back to
            // pageLength.
            if (getScrollY() > pageLength) animateScrollTo(pageLength);
        }

        updatePullButtons();
    }

    /**
     * Reports the current page's isLoaded value, the same test checkUnsavedChanges uses to decide
     * whether to ask about saving.
     */
    public boolean hasUnsavedChanges() {
        return currentView().isLoaded();
    }

    /**
     * handleResult settles most command types; a non-null result from it is returned as is. The
     * types handled below need the hosting activity, and any other type falls through to the
     * original result.
     */
    @Override
    public Observable<CommandResult> handleFormResult(final CommandExecuter executer, final CommandResult result) {
        CommandResult settledResult = handleResult(executer, result);
        if (settledResult != null)
            return settledResult.toSingle();

        CommandType resultCode = result.getCurrentItem();

        if (resultCode != null) {
            switch (resultCode) {

                // Both a formGuid extra and a layout name in the runActState extra are needed; an
                // empty value fails the command. If the layout is not applied, the command ends as
                // done without saving.
                case SHOW_FORM_LAYOUT: {
                    Intent resultObj = (Intent) result.data;
                    String newFormGuid = resultObj.getStringExtra("formGuid");
                    if (TextUtils.isEmpty(newFormGuid)) {
                        Log.d("SF", "SHOW FORM LAYOUT for wrong form");
                        return CommandResult.failedSingle();
                    }
                    RunActState activityState = resultObj.getParcelableExtra("runActState");
                    String newLayoutGuid = activityState.getValue();
                    if (TextUtils.isEmpty(newLayoutGuid)) {
                        return CommandResult.failedSingle();
                    }
                    final FormRunAct activity = (FormRunAct) getContext();
                    if (!openFormLayout(executer.getContext(), newFormGuid, newLayoutGuid, executer.getFragmentHost())) {
                        return CommandResult.doneSingle();
                    }
                    // needsLayout false makes the next onMeasure put the pages back at offset 0
                    // with the new layout.
                    needsLayout = false;
                    requestLayout();
                    activity.loadMenuEntries(resultObj.getStringExtra("menuCommands"));
                    // After the new layout the record is saved; a false save turns the result into
                    // CONTEXT_SWITCH, otherwise the action buttons are refreshed and the original
                    // result goes on.
                    return saveRecordAsync(executer.getContext()).flatMap(new Func1<Boolean, Observable<CommandResult>>() {
                        @Override
                        public Observable<CommandResult> call(Boolean aBoolean) {
                            if (!aBoolean) {
                                return new CommandResult(CommandStatus.CONTEXT_SWITCH, result).toSingle();
                            }
                            activity.updateActionButtons();
                            return result.toSingle();
                        }
                    });
                }

                // Loads the menu from the command's MenuParam JSON and refreshes the action
                // buttons, then the original result is returned after the switch.
                case SET_MENU: {
                    final FormRunAct activity = (FormRunAct) getContext();
                    activity.loadMenuEntries(((MenuParam) result.data).getCommandsJson());
                    activity.updateActionButtons();
                    break;
                }

                // The picture field is found by the name in the command's second field parameter.
                // The camera request goes out with request code 22, and the result arrives through
                // the activity's ResultProvider.fetchResult; with no picture field the command
                // fails.
                case TAKE_PICTURE: {
                    PictureFieldView pictureView = findSavingImageView(result);
                    if (pictureView != null) {
                        PhotoData photo = new PhotoData(pictureView);
                        photo.requestCameraPicture((BasePermissionActivity) getContext(), 22);
                        return ((ResultProvider) getContext()).fetchResult(result, pictureView, photo);
                    }
                    return CommandResult.failedSingle();
                }

                default:
                    break;
            }
        }
        return result.toSingle();
    }

    public boolean isRecordNew() {
        return currentView().isDirty();
    }

    public void setRecordValue(String fieldName, long recId, String recValue, boolean doSave) {
        if (doSave) {
            currentView().updateRecordField(recId, recValue);
        } else {
            currentView().reloadConnections(fieldName, recId);
        }
    }

    /**
     * Fires prepareFocusedSave and ignores both its value and any error; focus moves to accessTag
     * once the focused field's commands finish.
     */
    public void commitFocusedField(View accessTag) {
        prepareFocusedSave(accessTag).observeOn(AndroidSchedulers.mainThread()).subscribe(aBoolean -> {
        }, throwable -> {
        });
    }

    /**
     * The scroller advances its animations before the children draw, so page positions reflect the
     * current tick.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        scroller.scheduleIfNeeded();
        super.dispatchDraw(canvas);
        int plusPDelta = getScrollY();

        // Draws the seam between the two pages over the visible height. With a positive offset it
        // is at horizontalOffset; with a negative one it is at horizontalOffset plus pageWidth.
        // Example: pageWidth 1000 and offset -300 put the line at x = 700.
        if (horizontalOffset > 0)
            canvas.drawLine(horizontalOffset, plusPDelta,
                    horizontalOffset, plusPDelta + viewHeight, settings.getThickLinePaint());
        else if (horizontalOffset < 0)
            canvas.drawLine(horizontalOffset + pageWidth, plusPDelta,
                    horizontalOffset + pageWidth, plusPDelta + viewHeight, settings.getThickLinePaint());
    }

    /**
     * Resets the session with the record id, then loads position 0 of the reset session into the
     * current page with all fields.
     */
    public void setPendingRecord(long recordId, String stateName) {
        formSession.reset(recordSet, recordId, "FormRunControlView " + stateName);
        formSession.acquire(); // loadAtPosition releases it when the record is loaded
        currentView().loadAtPosition(0, formSession, recordSet, FormDataSet.LoadMode.LOAD_ALL_FIELDS, "resetSelection");
    }

    /**
     * When the current page has a focused text field, its commands run on the main thread. Once
     * they end, successfully or not, its lookup is reinitialised and focus moves to accessTag, or
     * to this view when accessTag is null; the returned Single carries the commands' result.
     * Without a focused field, focus moves at once and true is returned.
     */
    public Single<Boolean> prepareFocusedSave(final View accessTag) {

        final TextFieldControl focusedItem = getFocusedItem();
        if (focusedItem != null) {
            lastFocusedItem = focusedItem;
            return focusedItem.executeCommandsAsync()
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doAfterTerminate(() -> {
                        focusedItem.onInitLookup();
                        requestFocusOn(accessTag);
                    });
        } else {
            requestFocusOn(accessTag);
        }

        return Single.just(true);
    }


    /**
     * The save result is not checked: on success and on error alike the keyboard is hidden and the
     * finisher runs.
     */
    private void clearFocusThen(final Runnable finisher) {

        final View veiw = findFocus();

        if (veiw != null) {
            prepareFocusedSave(null).subscribe(success -> {
                SailUtils.hideKeyboard(veiw);
                if (finisher != null) finisher.run();
            }, thr -> {
                SailUtils.hideKeyboard(veiw);
                if (finisher != null) finisher.run();
            });

        }
    }


    /**
     * Emits the focused field's save result and then hides its keyboard; emits true when nothing
     * holds focus.
     */
    private Single<Boolean> clearFocusAsync() {
        final View view = findFocus();
        if (view != null)
            return prepareFocusedSave(null)
                    .doAfterTerminate(() -> SailUtils.hideKeyboard(view));

        return Single.just(true);
    }


    /**
     * The AsyncSubject emits its single value only on completion: true after the current page
     * validates and the session cursor is closed, false when validation fails. checkUnsavedChanges
     * uses this for the save answer.
     */
    public Observable<Boolean> saveReplaceAsync() {
        final AsyncSubject<Boolean> subject = AsyncSubject.create();
        clearFocusThen(new Runnable() {
            @Override
            public void run() {
                if (currentView().validateState()) {
                    formSession.closeCursor("saveReplaceRecord");
                    subject.onNext(true);
                } else {
                    subject.onNext(false);
                }
                subject.onCompleted();
            }
        });

        return subject;
    }

    /**
     * Only the keyboard is hidden; the child keeps focus.
     */
    public void clearFocusedChild() {
        View focusedChild = getFocusedChild();
        if (focusedChild != null) {
            SailUtils.hideKeyboard(focusedChild);
        }
    }

    /**
     * canSwipe also checks readOnly, so read-only mode stops swipes as well as hiding the pull
     * buttons.
     */
    public void setReadOnly(boolean newReadOnly) {
        readOnly = newReadOnly;
        currentView().setEditable(!newReadOnly);
        if (readOnly) {
            hidePullButtons();
        } else {
            updatePullButtons();
        }
    }

    public FormController getCurForm() {
        return currentView().getForm();
    }

    /**
     * Returns null when formViews has no current page yet.
     */
    public FormDataSet getCurFormDataSet() {
        RunView view = currentView();
        return view != null ? view.getDataSource() : null;
    }

    public GroupContext getCurGroupContext() {
        return currentView().getContext();
    }


    /**
     * Takes the focused field from the current page's getFormRecord, not from the Android focus
     * tree.
     */
    public TextFieldControl getFocusedItem() {

        return currentView().getFormRecord();
    }

    public FormDb getFormDb() {
        return currentView().getFormDef();
    }

    /**
     * Null when the session has been released.
     */
    public SQLiteDatabase getSQLiteDatabase() {
        CursorHolder session = this.formSession;
        if (session == null) {
            return null;
        }
        return session.getDatabase();
    }

    /**
     * The two FormRunView children are wrapped as RunView slots 0 and 1, which activeIndex
     * switches between.
     */
    @Override
    protected void onFinishInflate() {

        formBottomPadding = getResources().getDimensionPixelSize(DimenIds.form_bottom_padding);
        Activity context = (Activity) getContext();
        formViews[0] = new RunView((FormRunView) findViewById(ViewIds.FormRunViewEven), this, "Don't Know Yet 0");
        formViews[1] = new RunView((FormRunView) findViewById(ViewIds.FormRunViewOdd), this, "Don't Know Yet 1");

        rightPull = ((ImageButton) findViewById(ViewIds.rightPull));
        // onLayout lays out nothing, so each button is measured once here and layoutPullButtons
        // places it by these measured sizes.
        rightPull.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        rightPull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPullClick(v);
            }
        });

        leftPull = ((ImageButton) findViewById(ViewIds.leftPull));
        leftPull.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        leftPull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPullClick(v);
            }
        });

        setBackgroundColor(FormRenderer.getFormBackground(context));
        super.onFinishInflate();
    }

    /**
     * This does not show any view it only measures the size and makes sure the two view that should
     * be together are not moved apart.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int hSpec) {
        // Records the visible height and the page width before measuring the current page, whose
        // measured height becomes this view's height.
        viewHeight = MeasureSpec.getSize(hSpec);

        pageWidth = MeasureSpec.getSize(widthMeasureSpec);
        int height = currentView().measureHeight(widthMeasureSpec, hSpec, formBottomPadding);

        // needsLayout false, set by bindViews or a layout change, puts the current page at offset
        // 0 and unlocks nothing further; after this measure the flag is true, so later measures
        // keep the offsets a swipe has set.
        if (!needsLayout) {
            int offset = 0;
            currentView().positionView(offset);
            setState(ViewState.VIEW_LOCKED);
        }

        // The back page is measured only while swiping is possible, and is put one page width to
        // the right on a reset.
        if (canSwipe()) {
            backView().measureHeight(widthMeasureSpec, hSpec, formBottomPadding);
            if (!needsLayout)
                backView().positionView(pageWidth);
        }

        needsLayout = true;
        // The vertical scroll range is content height minus visible height, never below 0.
        // Example: content 2400 and view 1800 give 600.
        setPageLength(Math.max(height - viewHeight, 0));
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }


    /**
     * Pages are placed by positionView and buttons by layoutPullButtons, so no child layout is
     * needed here.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // we shouldn't be layed out
    }

    /**
     * False asks the next onMeasure to put the pages back at their resting offsets.
     */
    private boolean needsLayout;

    /**
     * Anchors both buttons to the bottom of the visible area and adds the vertical scroll, so they
     * move with it. Example: viewHeight 1800, button height 120 and scrollY 300 give a top of
     * 1980.
     */
    private void layoutPullButtons() {
        int buttonTop = viewHeight - leftPull.getMeasuredHeight() + getScrollY();
        int buttonBottom = buttonTop + leftPull.getMeasuredHeight();
        leftPull.layout(0,
                buttonTop, leftPull.getMeasuredWidth(),
                buttonBottom);

        // The right button ends flush with the page width.
        int rightStart = pageWidth - rightPull.getMeasuredWidth();
        rightPull.layout(rightStart, buttonTop, pageWidth, buttonTop + rightPull.getMeasuredHeight());
    }

    /**
     * The buttons are laid out in scrolled coordinates, so every scroll change moves them again.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        layoutPullButtons();
    }

    /**
     * Takes a gesture that a child view passed on, such as a scroll past its edge, as if it were
     * made on this view. Returns the amount the child moves its anchor by: 0, as the whole delta is
     * taken here.
     */
    public int handleScroll(GestureController.GestureType type, float delta) {
        // Vertical scroll types pass the delta as the y value and every other type as the x value.
        if (type == GestureController.GestureType.SCROLL_UP || type == GestureController.GestureType.SCROLL_DOWN) {
            onGesture(type, 0, delta);
        } else {
            onGesture(type, delta, 0);
        }
        return 0;
    }

    /**
     * One-shot check: lastFocusedItem is cleared, so a second call returns false until
     * prepareFocusedSave sets it again.
     */
    public boolean isItemFocused(FormItem item) {
        boolean yes = lastFocusedItem == item;
        lastFocusedItem = null;
        return yes;
    }

    /**
     * Queues the rectangle animation on the scroller; invalidate makes dispatchDraw run, which is
     * where the scroller schedules its work.
     */
    public void animateFocusRect(View accessTag, Rect start, Rect end, Runnable finisher) {
        scroller.addLayoutAnimation(accessTag, end, start, finisher);
        invalidate();
    }

    /**
     * Needs swiping enabled, an open session and a record on both sides of the current one.
     */
    public boolean canSwipeRecord() {
        return canSwipe() && formSession != null && currentView().hasPrevious() &&
                currentView().hasNext(formSession);
    }

    /**
     * pullButtonsVisible is true only after updatePullButtons found a neighbour record.
     */
    private boolean canSwipe() {
        return !readOnly
                && pullButtonsVisible; // means we have data to scroll through
    }

    /**
     * Listeners added to the outgoing page are detached before the index flips, so commands
     * registered through forEachView no longer reach it once it becomes the back page.
     */
    private void swapViews() {
        formViews[activeIndex].detachListeners();
        if (activeIndex == 0) activeIndex = 1;
        else activeIndex = 0;
    }

    /**
     * Milliseconds for an animation across a full page width; animateScroll scales shorter moves
     * down, to no less than 100.
     */
    private static final int ANIMATE_TIME_MAX = 350;

    /**
     * Filled in onFinishInflate; activeIndex picks the current page and the other slot is the back
     * page.
     */
    private RunView[] formViews = new RunView[2];

    /**
     * Commands parsed in onResumeView; each save path runs them against a page's data set.
     */
    private List<CommandGroup> pendingChanges;

    private GroupContext groupContext;

    /**
     * True while the save-changes dialog is open; scrollBy3 ignores movement then, and navigation
     * events clear it.
     */
    boolean confirmingSave;

    private RunActState runState;

    /**
     * Created in the constructor and passed to every animateScroll call.
     */
    private ViewAnimator.IntCallback scrollListener;

    /**
     * Pending delayed check started by the fling gesture; ordinal 0 cancels it.
     */
    private Subscription flingTimer;

    /**
     * With no changes, the no-commands result is emitted. Otherwise, for each group-type-1 result,
     * commands that need a form item are queued in followup for the caller to apply later and
     * reported as done; the rest are applied to the pages at once. Results of other group types
     * pass through unchanged.
     */
    private Observable<CommandResult> saveAndProcessChanges(final GroupContext context, List<CommandGroup> changes, FormDataSet data, final List<CommandGroup> followup, boolean doSearches) {

        return changes != null ? createSaveRequest(context, changes, data, doSearches)
                .execute(false)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<CommandResult, Observable<CommandResult>>() {
                    @Override
                    public Observable<CommandResult> call(CommandResult result) {
                        CommandType cmd = result.getCurrentItem();

                        switch (cmd.getGroupType()) {
                            case 1:
                                if (result.status.needsFormItem()) {
                                    followup.add(result.getCurrent());
                                    return CommandResult.doneSingle();
                                }
                                applyCommand(result.getCurrent(), null);
                                return new CommandResult(CommandStatus.DONE, result).toSingle();

                            case 2:
                            case 3:
                                return result.toSingle();

                        }
                        return result.toSingle();
                    }
                }) : CommandResult.noCommandsSingle();
    }


    /**
     * Does the same work as saveAndProcessChanges, but against a ViewPair's context and data set,
     * and passes results with no current item through unchanged.
     */
    private Observable<CommandResult> saveAndApply(ViewPair viewPair, List<CommandGroup> changes, final List<CommandGroup> followup, boolean runChecks) {
        return changes != null ?
                createSaveRequest(viewPair.context, changes, viewPair.dataSet, runChecks)
                        .execute(false).observeOn(AndroidSchedulers.mainThread())
                        .flatMap(new Func1<CommandResult, Observable<CommandResult>>() {
                            @Override
                            public Observable<CommandResult> call(CommandResult result) {
                                CommandType current = result.getCurrentItem();
                                if (current != null && current.getGroupType() == 1) {
                                    if (result.status.needsFormItem()) {
                                        followup.add(result.getCurrent());
                                        return new CommandResult(CommandStatus.DONE, result).toSingle();
                                    } else {
                                        applyCommand(result.getCurrent(), null);
                                        return new CommandResult(CommandStatus.DONE, result).toSingle();
                                    }
                                } else {
                                    return result.toSingle();
                                }
                            }
                        }) : CommandResult.noCommandsSingle();
    }


    /**
     * Swipes stay off unless the run state is in a list, in which case updatePullButtons turns
     * them back on when a neighbour exists.
     */
    private void restoreAfterRun(RunActState settings, RunView formView) {
        pullButtonsVisible = false;

        if (settings.isInList()) {
            updatePullButtons();
        }
        formView.updateForm();
    }

    /**
     * Clears the record without UI updates, then restores the saved data-set state if there is
     * one. Returns 2 when state was restored, or 1, on which loadAndShow saves any pending
     * changes.
     */
    private int restoreViews(ViewPair viewPair, SavedState savedState) {

        viewPair.dataSet.clearRecord(viewPair.context, BaseField.UpdateMode.NO_UPDATE_UI, 0);
        if (savedState != null && savedState.dataSetState != null) {
            viewPair.dataSet.restoreState(viewPair.context, savedState.dataSetState, 0);
            return 2;
        }
        return 1;
    }


    /**
     * A stashed context id from saved state rebuilds the page's own GroupContext; otherwise the
     * shared context is copied.
     */
    private GroupContext createViewContext(SavedState savedState) {
        return savedState != null && savedState.groupContextStashed ?
                new GroupContext(groupContext.getActivity(), groupContext.groupAccess, savedState.groupContextStashed, savedState.groupContextStash, "FormRunControlView Setup New Views") :    // recovering old state
                GroupContext.copy(groupContext);
    }

    /**
     * True when fetching pictures gave no result or a result whose status is not finishing;
     * loadAndShow saves only on true.
     */
    private Single<Boolean> loadRecordCheck(GroupContext context, FormAccess formData, FormDataSet data) {
        return data.fetchPictures(context, formData, null)
                .map(result -> result == null || !result.status.isFinishing());
    }

    /**
     * Builds the initial set of data required to run the form.
     *
     * @return 0 if nothing could be loaded, otherwise the kind of setup that was done
     */
    private int loadFormDb(FormDb formDef, RunActState settings, SavedState savedState, ViewPair[] into, ArrayList<String> errors) {


        formViews[0].title = "FormDb 0 Loading " + formDef.getName();
        formViews[1].title = "FormDb 1 Loading " + formDef.getName();

        int position;

        // Page 0's context and data set go into into[0]; the data set is opened with errors
        // appended to the shared list.
        GroupContext viewContext = createViewContext(savedState);
        formViews[0].setContext(viewContext);
        FormDataSet dataSet = formDef.openRecord(viewContext, FormDataSet.OpenMode.OPEN_FULLY_APPEND_ERRORS, errors, "ControlView 0");

        into[0] = new ViewPair(dataSet, viewContext);

        dataSet.tryLock(viewContext, "ControlView 0");

        recordSet = new QueryBuilder();
        recordSet.buildSingleQuery(dataSet);
        // In single-record mode a session is created here for the record id when onResumeView did
        // not supply one; it is moved to position 0.
        if (settings.isSingleRecord() && formSession == null) {
            formSession = CursorManager.getInstance().createHolderWithId(viewContext.groupAccess, recordSet, settings.getRecId(), "FormRunControlView " + formDef.getTableName());
            formSession.acquire();
            formSession.onPositionChanged(0);
        }

        // No session means no records to show, and loadAndShow reports false.
        if (formSession == null)
            return 0;

        position = settings.getListPos();
        // List position -1 means a new record, handled by restoreViews; otherwise the session must
        // reach the stored position, and setupViews loads that record.
        if (position == -1) {
            // showing a brand new record.
            return restoreViews(into[0], savedState);
        }
        if (formSession.moveTo(position)) {
            return setupViews(viewContext, dataSet, savedState);
        }
        return 0;
    }


    /**
     * With a source page, the callback runs on it now and is registered as a listener on the other
     * page. With no source, it runs on page 0 and on page 1 only when page 1 is bound.
     */
    private void forEachView(RunView source, RunView.RunViewCallback callback) {
        if (source != null) {
            callback.onDetach(source);
            RunView backView = otherView(source);
            if (backView != null)
                backView.addListener(callback);
        } else {
            if (formViews[0] != null)
                callback.onDetach(formViews[0]);
            if (formViews[1] != null && formViews[1].isBound())
                callback.onDetach(formViews[1]);
        }
    }


    /**
     * This restores the form data based on the previously selected record.
     */

    private void restoreState(GroupContext context, RunActState runState, FormLayout activeLayout, ResultCallback callback) {
        // A page with changes is moved back to its record; a clean page only refreshes its UI and
        // is marked for a form update at the end.
        final ArrayList<String> formWarnings = new ArrayList<>();
        boolean noNewPos = false;
        RunView curView = currentView();

        if (curView.isDirty()) {

            int pos = curView.getPosition();
            if (pos != -1) {
                // The cursor may have changed while paused, so the record is searched for by id
                // near its old position; if it is not found, the page falls back to a new record.
                int loadPos = findRecordPosition(curView.getRecordId(), pos, formSession);
                if (loadPos == -1) {
                    // We can not find the old record, default to a new record
                    clearRecord(context);
                    noNewPos = true;
                } else {
                    runState.setListPos(loadPos);
                    curView.loadPosition(loadPos, formSession, recordSet, FormDataSet.LoadMode.LOAD_ONLY_CHANGES, false);
                }
            } else {
                curView.loadPosition(pos, formSession, recordSet, FormDataSet.LoadMode.LOAD_ONLY_CHANGES, false);
            }
        } else {
            curView.updateUi();
            noNewPos = true;
        }

        // Swipes stay off for a new record; with a list position, updatePullButtons turns them on
        // when neighbours exist.
        pullButtonsVisible = false;
        if (runState.getListPos() != -1) updatePullButtons();


        // The layout's orientation is applied before the callback reports success, and the form
        // update comes after it.
        activeLayout.applyOrientation(groupContext.getActivity());
        callback.onResult(true, formWarnings);

        if (noNewPos)
            curView.updateForm();
    }

    /**
     * Returns the position of recId in the session cursor, whose column 0 holds the record id, or
     * -1. newPos is checked first, then each try steps one row after and one row before. Example:
     * newPos 5 with the record at 3 checks 6 and 4, then 7 and 3, and returns 3.
     */
    private int findRecordPosition(long recId, int newPos, CursorHolder list) {
        Cursor holder = list.getCursor("findNewPos");
        if (holder.moveToPosition(newPos) && holder.getLong(0) == recId) {
            return newPos;
        }
        int size = holder.getCount();
        int pos = newPos + 1;
        int negPos = newPos - 1;
        // check up to 10 records after and before the old position
        for (int tries = 10; tries > 0 && (pos < size || negPos > -1); tries--) {
            if (pos < size) {
                if (holder.moveToPosition(pos)) {
                    if (holder.getLong(0) == recId) {
                        return pos;
                    }
                    pos++;
                } else {
                    // A failed move ends the forward search by marking it past the end.
                    pos = size;
                }
            }

            if (negPos > -1) {
                if (holder.moveToPosition(negPos) && holder.getLong(0) == recId) {
                    return negPos;
                }
                negPos--;
            }
        }
        return -1;
    }

    /**
     * Returns false for a null set. Picks the layout for the current screen size and renderer
     * state, and applies it only when runState accepts its name. The name is stored and each page
     * is rebound and redrawn through forEachView. handleResult turns false into a failed command.
     */
    private boolean applyFormLayout(GroupContext ctx, PageLayoutSet layoutSet, final RunView source) {
        if (layoutSet == null) return false;

        ScreenSize size = ScreenSizeManager.getInstance().getCurrentSize();
        final FormLayout layout = layoutSet.findLayout(
                ctx.context,
                ctx.groupAccess,
                size,
                FormRenderer.getInstance().isEnabled());

        if (layout != null && runState.matchesValue(layout.getName())) {
            runState.setValue(layout.getName());
            forEachView(source, view -> {
                view.bindForm(layout, new ArrayList<String>());
                view.updateForm();
            });
            return true;
        } else {
            return false;
        }
    }

    private RunView currentView() {
        return formViews[activeIndex];
    }

    private FormItem findFormItem(RunView view, String fieldName) {
        FormController form;
        return view != null && (form = view.getForm()) != null ?
                form.getItem(fieldName) : null;
    }

    /**
     * The field name comes from the second field parameter of the current command; items that are
     * not PictureField give null.
     */
    private PictureFieldView findSavingImageView(CommandResult result) {
        String fieldName = result.getCurrent().getFieldAt(1).getFieldName();
        FormItem item = findFormItem(currentView(), fieldName);
        return item != null && item instanceof PictureField ? ((PictureField) item).getSavingImageView() : null;
    }


    /**
     * A positive offset means the pages moved right, which shows the previous record. Example: 250
     * gives LAST and -250 gives NEXT.
     */
    private static SlideDirection directionOf(int offset) {
        return offset > 0 ? SlideDirection.LAST :
                offset < 0 ? SlideDirection.NEXT : SlideDirection.NONE;
    }

    /**
     * Returns the offset for a full slide; NONE gives 0.
     */
    private int offsetForDirection(SlideDirection dir) {
        switch (dir) {
            case NEXT:
                return -pageWidth;
            case LAST:
                return pageWidth;
            default:
                return 0;
        }
    }

    /**
     * Only when swiping is allowed and the current page has a record on the requested side.
     */
    private boolean canNavigate(SlideDirection dir) {
        if (dir == SlideDirection.NONE || !canSwipe())
            return false;
        return dir == SlideDirection.LAST ?
                currentView().hasPrevious() :
                currentView().hasNext(formSession);
    }

    /**
     * The target is one page width left of the current offset.
     */
    private void slideForward(Runnable slideListener) {
        animateScroll(horizontalOffset - pageWidth, slideListener, scrollListener);
    }

    private void slideBackward(Runnable sliedDoneListener) {
        animateScroll(horizontalOffset + pageWidth, sliedDoneListener, scrollListener);
    }


    private void setState(ViewState newState) {
        viewState = newState;
    }


    /**
     * The direction comes from the sum of the current offset and the pending swipe; a sum of 0
     * gives NONE, which startSlide answers by clearing swipeOffset.
     */
    private void animateToOffset() {
        startSlide(directionOf(horizontalOffset + swipeOffset), null);
    }

    /**
     * Used after a delete. With more than one record, the view slides to another record and
     * returns true: back when the current page is at the last position, otherwise forward. With
     * zero or one record it returns false.
     */
    private boolean shouldSlideToRecord(CommandType type) {
        int position = currentView().getPosition();
        int size = formSession.getCount2();
        if (size > 1) {
            if (position == size - 1) {
                slideTo(SlideDirection.LAST,
                        new Runnable() {
                            public void run() {
                                logState("slideLastRec");
                                updatePullButtons();
                            }
                        });
            } else {
                // After the forward slide the new current page's position is lowered by one, then
                // the session cursor is closed and the pull buttons are recomputed.
                slideTo(SlideDirection.NEXT,
                        new Runnable() {
                            public void run() {
                                currentView().setPosition(currentView().getPosition() - 1);
                                logState("slideNextRec");
                                updatePullButtons();
                            }
                        });
            }
            return true;
        }
        return false;
    }

    /**
     * Returns a result that handleFormResult returns as is, or null to let handleFormResult handle
     * the type. Failed results and results without a current item pass straight through. Most
     * types first require the current page to have a data source; without one the executer is
     * asked for NEED_FORM_DATASET.
     */
    private CommandResult handleResult(CommandExecuter executer, CommandResult result) {
        if (result.status == CommandStatus.FAILED) {
            return result;
        }
        CommandType type = result.getCurrentItem();

        if (type != null) {
            switch (type) {
                case POP_FORMS:
                    if (!currentView().hasDataSource()) {
                        return executer.withStatus(CommandStatus.NEED_FORM_DATASET, result.current, null);
                    }
                    currentView().updateForm();
                    return result;

                case DELETE_FORM:
                case DELETE_FORM_RECORD:
                case DELETE_RECORD:
                case DELETE_NO_UPDATES:
                    if (!currentView().hasDataSource()) {
                        return executer.withStatus(CommandStatus.NEED_FORM_DATASET, result.current, null);
                    }

                    // A completed delete on a lockable page with changes tries to slide to another
                    // record; when none exists, the finish result ends the run unless the executer
                    // stops on errors.
                    if (currentView().canLock(result) && currentView().isDirty()) {
                        if (result.status == CommandStatus.DONE && !shouldSlideToRecord(type)) {
                            if (!executer.isStopOnError) return CommandResult.FINISH_RESULT;
                        }
                    }
                    return result;

                case PICK_LAYOUT:
                    if (!currentView().hasDataSource()) {
                        return executer.withStatus(CommandStatus.NEED_FORM_DATASET, result.current, null);
                    }

                    if (!applyFormLayout(executer.getContext(), (PageLayoutSet) result.data, null)) {
                        return CommandResult.FAILED_RESULT;
                    }
                    return result;

                // Exports the current record through the PDF form named in the result data, using
                // the current page's form id and record id.
                case PRINT_PDF_FORM:
                case PICK_PDF_FORM: {
                    if (!currentView().hasDataSource()) {
                        return executer.withStatus(CommandStatus.NEED_FORM_DATASET, result.current, null);
                    }

                    String pdfFormName = (String) result.data;
                    FormDb formDb = currentView().getFormDef();
                    final PdfReportBuilder exporter = new PdfReportBuilder(currentView().getContext(),
                            formDb.getFormId(), pdfFormName, null);
                    exporter.exportReport(executer.getCurrentRecord(),
                            currentView().getRecordId(),
                            true);
                    return result;
                }

                // Switches to single-record mode on the current record key. Swipes are turned off
                // and the session is reset to that key, then position 0 is reloaded with all
                // fields and the pull buttons are recomputed.
                case SEARCH_FORM:
                case SAVE_AS_NEW:
                    if (!currentView().hasDataSource()) {
                        return executer.withStatus(CommandStatus.NEED_FORM_DATASET, result.current, null);
                    } else if (currentView().canLock(result)) {
                        pullButtonsVisible = false;
                        runState.setSingleRecord(currentView().getRecordKey());
                        formSession.reset(recordSet, currentView().getRecordKey(), "FormRunControlView SAVE AS NEW");
                        currentView().loadPosition(0, formSession, recordSet, FormDataSet.LoadMode.LOAD_ALL_FIELDS, false);
                        updatePullButtons();
                    }
                    return result;

                case CLEAR_RECORD:
                    if (!currentView().hasDataSource()) {
                        return executer.withStatus(CommandStatus.NEED_FORM_DATASET, result.current, null);
                    } else if (currentView().canLock(result)) {
                        clearRecord(executer.getContext());
                    }
                    return result;

                // Field commands are applied to the pages here, then break returns null so
                // handleFormResult passes the result on unchanged.
                case HIDE_FIELD:
                case SHOW_FIELD:
                case SHOW_BC_READER:
                case SET_FOCUS:
                case SET_FIELD_VALUE:
                case DISABLE_FIELD:
                case DISABLE_FIELD2:
                case ENABLE_FIELD:
                    if (!currentView().hasDataSource()) {
                        return executer.withStatus(CommandStatus.NEED_FORM_DATASET, result.current, null);
                    } else if (currentView().canLock(result)) {
                        applyCommand(result.getCurrent(), executer.getFragmentHost());
                    }

                    break;

                default:
                    break;
            }
        } else {
            return result;
        }

        return null;
    }

    /**
     * Puts the view on a new record: position -1, no record in the run state, session cursor
     * closed, then the pull buttons and form are refreshed.
     */
    private void clearRecord(GroupContext groupContext) {
        pullButtonsVisible = false;
        runState.setNoRecord();
        currentView().setPosition(-1);
        logState("CLEAR_RECORD");
        updatePullButtons();
        currentView().updateForm();
        // Pending changes are saved in the background; the outcome is only logged.
        saveRecordAsync(groupContext).subscribe(new LoggingSubscriber<Boolean>() {
            @Override
            public void onNext(Boolean value) {
            }

        });

    }

    /**
     * One load task per direction: starting one cancels the opposite task, and a request in the
     * same direction while its task is pending is ignored.
     */
    private void startSlide(SlideDirection direction, final Runnable slideListener) {
        if (canNavigate(direction)) {
            switch (direction) {
                case NEXT:
                    cancelLastTask();
                    if (nextTask == null) {
                        nextTask = startLoadTask(direction, slideListener);
                    }
                    break;
                case LAST:
                    cancelNextTask();
                    if (lastTask == null) {
                        lastTask = startLoadTask(direction, slideListener);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // When the direction cannot be followed, the pending offset is dropped.
            swipeOffset = 0;
        }
    }

    /**
     * Subscriptions of the back-page loads started by startSlide; each holds an acquire on
     * formSession until its load ends.
     */
    private Subscription nextTask;
    private Subscription lastTask;

    /**
     * The session is released only when lastTask.isUnsubscribed() is false; the task is cleared
     * either way.
     */
    private void cancelLastTask() {
        if (lastTask != null) {
            if (!lastTask.isUnsubscribed()) {
                // This release pairs with the acquire in loadLastViewAsync.
                formSession.release();
            }
            lastTask.unsubscribe();
            lastTask = null;
        }
    }

    /**
     * Mirrors cancelLastTask for the forward load; a release happens only while the subscription
     * is still active, pairing with the acquire in loadNextViewAsync.
     */
    private void cancelNextTask() {
        if (nextTask != null) {
            if (!nextTask.isUnsubscribed()) {
                formSession.release();
            }
            nextTask.unsubscribe();
            nextTask = null;
        }
    }

    /**
     * Cancels the loads in both directions.
     */
    private void cancelPendingTasks() {
        cancelNextTask();
        cancelLastTask();
    }

    /**
     * A delta toward a side without a record changes nothing. Otherwise any earlier load is
     * cancelled and the delta is kept as the pending offset while focus is cleared.
     */
    private void beginSwipe(int delta) {
        SlideDirection direction = directionOf(delta);
        if (!canNavigate(direction)) {
            return;
        }

        cancelPendingTasks();

        swipeOffset = delta;
        setState(ViewState.LOOSING_FOCUS);

        // Clearing the focus and checking for changes runs while the scroller keeps going
        ((BasePermissionActivity) getContext()).addSubscription(
                checkUnsavedChanges()
                        .subscribe(okay -> {
                            // A refusal or an error drops the pending offset and lets the pages
                            // settle back; acceptance moves to SCROLLING and starts loading the
                            // back page toward the pending offset.
                            if (!okay) {
                                setState(ViewState.VIEW_LOCKED);
                                swipeOffset = 0;
                                settleScroll();
                                return;
                            }
                            setState(ViewState.SCROLLING);
                            animateToOffset();
                        }, throwable -> {
                            setState(ViewState.VIEW_LOCKED);
                            swipeOffset = 0;
                            settleScroll();
                        }));

    }

    /**
     * Requests a full-page slide in code, as a full swipe would, without the unsaved-changes
     * check.
     */
    private void slideTo(SlideDirection direction, Runnable runAfterSlide) {
        cancelPendingTasks();
        swipeOffset = offsetForDirection(direction);
        startSlide(direction, runAfterSlide);
    }

    /**
     * A true result from clearing focus on a loaded page opens the save dialog; on a page that is
     * not loaded it moves on (0); a false result stays (1). Example: a focused field whose
     * commands return false keeps the user on the record.
     */
    private Single<Boolean> checkUnsavedChanges() {
        return clearFocusAsync()
                .flatMap(hadToClearFocus -> {
                    if (hadToClearFocus) {
                        if (currentView().isLoaded()) {
                            confirmingSave = true;

                            return YesNoDialog.Companion.showSaveChanges(getContext(), getContext().getString(ResourceIds.yourDataChanged));
                        }

                        return Single.just(0);
                    }
                    return Single.just(1);
                })
                .flatMap(s -> {

                    confirmingSave = false;
                    // -1 saves the record first, 0 moves on, 1 stays
                    switch (s) {
                        case -1:
                            return saveReplaceAsync().toSingle();
                        case 0:
                            return Single.just(true);
                        case 1:
                            return Single.just(false);
                        default:
                            // Any other dialog answer fails the Single, which beginSwipe treats
                            // like a refusal.
                            throw new IllegalArgumentException("Invalid Result Code " + s);
                    }
                });
    }


    /**
     * Kicks off a scrolling animation to the no offset state.
     */
    private void snapToCurrent() {
        // Animates toward the current offset as its target.
        animateScroll(horizontalOffset, null, scrollListener);
    }

    /**
     * Kicks of the scroll to the next or last record.
     */
    private void settleScroll() {
        // this means we scrolled no place at all, and we don't need a new view.
        if (horizontalOffset != 0) {
            // More than half a page to the right slides forward and more than half to the left
            // slides backward; anything closer snaps back. Example: pageWidth 1000 and offset 600
            // slide forward, offset 300 snaps.
            int halfPageWidth = pageWidth / 2;
            if (horizontalOffset > halfPageWidth) {
                slideForward(null);
            } else if (horizontalOffset < -halfPageWidth) {
                slideBackward(null);
            } else {
                snapToCurrent();
            }
        }
    }

    /**
     * Ignored for a zero delta, when swiping is off, or while the save dialog is open.
     */
    private void scrollBy3(int delta) {
        if (delta != 0 && canSwipe() && !confirmingSave) {
            horizontalOffset = horizontalOffset + delta;
            // A full page in either direction completes the slide: the offset returns to 0 and the
            // back page becomes current. Example: pageWidth 1000, offset -950 plus -60 gives
            // -1010, which resets to 0 and swaps.
            if (horizontalOffset >= pageWidth || horizontalOffset <= -pageWidth) {
                horizontalOffset = 0;
                swapViews();
            }

            // 0 means we are rested on the current one.
            if (horizontalOffset != 0) {
                // While the pages are off rest, the buttons hide and both pages follow the offset.
                hidePullButtons();
                syncPageOffsets();
            } else {
                backView().positionView(pageWidth);
                currentView().positionView(0);
            }

            // At rest the pages are pinned, the pull buttons are recomputed and the view is locked
            // for the next swipe.
            if (horizontalOffset == 0) {
                updatePullButtons();
                setState(ViewState.VIEW_LOCKED);
            }

            invalidate();
        }
    }

    /**
     * The back page sits on the side the current page moved away from. Example: pageWidth 1000 and
     * offset 300 put the back page at -700; offset -300 puts it at 700.
     */
    private void syncPageOffsets() {
        currentView().positionView(horizontalOffset);
        if (horizontalOffset > 0) {
            backView().positionView(horizontalOffset - pageWidth);
        } else {
            backView().positionView(horizontalOffset + pageWidth);
        }
    }

    /**
     * Returns the slot that activeIndex does not point at.
     */
    private RunView backView() {
        if (activeIndex == 0) return formViews[1];
        else return formViews[0];
    }

    /**
     * Returns slot 1 for slot 0 and slot 0 for any other view.
     */
    private RunView otherView(RunView view) {
        return formViews[0] == view ? formViews[1] : formViews[0];
    }

    /**
     * Buttons and nav gestures ask for whole pages, handled by the current state.
     */
    private void handleNavigation(SlideDirection direction) {

        switch (viewState) {
            case VIEW_LOCKED:
                beginSwipe(offsetForDirection(direction));
                break;
            // While focus is being checked, the latest request replaces the pending offset.
            case LOOSING_FOCUS:
                swipeOffset = offsetForDirection(direction);
                break;
            // While scrolling, the request adds to the pending offset, the slide is started or
            // extended, and the pending offset is then cleared; a total of 0 settles the pages.
            case SCROLLING:
                swipeOffset = swipeOffset + offsetForDirection(direction);

                animateToOffset();
                if (swipeOffset > 0) {
                    slideForward(null);
                } else if (swipeOffset < 0) {
                    slideBackward(null);
                } else {
                    setState(ViewState.VIEW_LOCKED);
                    settleScroll();
                }
                swipeOffset = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Feeds drag distances into the swipe according to the current state; a zero delta is ignored.
     */
    private void handleScrollDelta(int delta) {
        if (delta == 0)
            return;

        switch (viewState) {
            case VIEW_LOCKED:
                beginSwipe(delta);
                break;

            // While focus is being checked, deltas collect in swipeOffset and are used once the
            // check passes.
            case LOOSING_FOCUS:
                swipeOffset += delta;
                break;
            // While scrolling, the collected distance either completes a full-page slide or moves
            // the pages by that amount through scrollBy3.
            case SCROLLING:
                swipeOffset += delta;

                animateToOffset();


                // A full page in either direction triggers the matching slide.
                if (swipeOffset >= pageWidth) {
                    slideForward(null);
                } else if (swipeOffset <= -pageWidth) {
                    slideBackward(null);
                } else {
                    scrollBy3(swipeOffset);
                }
                swipeOffset = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Loads the layout set for the form and key, then applies it as handleResult does for
     * PICK_LAYOUT.
     */
    private boolean openFormLayout(GroupContext fetchContext, String formName, String key, RunView source) {
        final PageLayoutSet layouts = PageLayoutSet.loadLayout(fetchContext.groupAccess, formName, key);
        return applyFormLayout(fetchContext, layouts, source);
    }


    /**
     * Enable, disable, show and hide commands reach the pages through forEachView. Focus, value
     * and barcode commands act only when the command's form table matches the current form's
     * table.
     */
    private void applyCommand(final CommandGroup command, RunView source) {

        switch (command.getRootCmd()) {
            case DISABLE_FIELD:
            case ENABLE_FIELD:
            case DISABLE_FIELD2:
                forEachView(source, view -> view.onFieldEnabled(command));

                break;

            case SHOW_BC_READER:
            case SET_FIELD_VALUE:
            case SET_FOCUS: {

                FormParam form = command.getFormAt(0);
                final FieldParam field = command.getFieldAt(1);

                if (form != null && currentView().getForm().getFormData().getTableName().equals(form.getDbName())) {
                    // Runs after 50 ms, dismisses any open popups, then brings the field forward.
                    postDelayed(() -> {
                        PopupViewLayout popupViewLayout = PopupViewLayout.getPopupLayout(FormRunControlView.this);
                        if (popupViewLayout != null) {
                            popupViewLayout.dismissAll();
                        }
                        ListParam showKeyboard = (ShowKeyboardParam) command.findCommand(ShowKeyboardParam.class);
                        // SET_FIELD_VALUE with a keyboard parameter picks 1 when that parameter
                        // hides the keyboard and 0 when it shows it; SHOW_BC_READER picks 2;
                        // everything else picks 0.
                        showFieldFeedback(field, command.getRootCmd() == CommandType.SET_FIELD_VALUE && showKeyboard != null ?
                                !((KeyboardVisibility) showKeyboard.getSelected()).isShowKeyboard() ? 1 : 0 :
                                command.getRootCmd() == CommandType.SHOW_BC_READER ? 2 : 0);
                    }, 50L);
                }
                break;
            }

            case HIDE_FIELD:
            case SHOW_FIELD:
                forEachView(source, view -> view.onFieldShown(command));
                break;

            default:
                break;
        }

    }

    /**
     * Page 0 is bound to the first pair and collects errors; page 1 is bound only when
     * prepareBackView created a pair for it. Both use the same form definition and layout.
     */
    private void bindViews(ViewPair[] viewPairs, RunActState settings, FormLayout layout, ArrayList<String> errors) {
        // bind the views to the data and layout
        FormDb formDef = viewPairs[0].dataSet.getForm();
        formViews[0].init(viewPairs[0].context, formDef, viewPairs[0].dataSet, layout, errors);
        // set the selected position
        formViews[0].setPosition(settings.getListPos());
        if (viewPairs[1] != null)
            formViews[1].init(viewPairs[1].context, formDef, viewPairs[1].dataSet, layout, null);
        // Makes the next onMeasure reposition the freshly bound pages.
        needsLayout = false;
        requestLayout();
    }


    /**
     * @param fieldToShow the field to bring forward
     * @param showMethod  0 - show the keyboard, 1 - hide the keyboard and refresh the view,
     *                    2 - hide the keyboard and animate the field like the bar code reader
     */
    private void showFieldFeedback(FieldParam fieldToShow, final int showMethod) {

        // Nothing happens when the field is not on the current form or has no overlay view.
        String fieldName = fieldToShow.getFieldName();

        FormItem item = findFormItem(currentView(), fieldName);
        if (item != null) {
            final View itemView = item.getOverlayView();
            if (itemView != null) {
                switch (showMethod) {
                    case 0:
                        SailUtils.showKeyboard(itemView);
                        break;
                    case 1:
                        SailUtils.hideKeyboard(itemView);
                        if (itemView instanceof Refreshable)
                            ((Refreshable) itemView).refresh();
                        break;
                    case 2:
                        SailUtils.hideKeyboard(itemView);
                        if (item instanceof TextFieldControl) {
                            // The barcode animation uses a square of minBCAnimateSize at the
                            // item's top-left corner, handed to the activity for layout.
                            int dimensionPixelOffset = getResources().getDimensionPixelOffset(DimenIds.minBCAnimateSize);
                            Rect screenRect = item.getAdjustedViewRect();
                            screenRect.set(screenRect.left, screenRect.top, screenRect.left + dimensionPixelOffset,
                                    screenRect.top + dimensionPixelOffset);
                            ((RectLayoutListener) getContext()).layoutInRect((TextFieldControl) item, screenRect);
                        }
                        break;
                }
            }
        }
    }


    /**
     * Locks the data set and builds an executer that runs the changes against it.
     */
    private CommandExecuter createSaveRequest(GroupContext fragmentHost, List<CommandGroup> changes, FormDataSet dataSet, boolean doSearch) {
        // a save request should always have a non-null context
        GroupContext contextToUse = currentView().getContext();
        // Uses the current page's context when there is one, otherwise the passed context.
        if (contextToUse == null)
            contextToUse = fragmentHost;

        dataSet.tryLock(contextToUse, "FormRunControlView");
        return new CommandExecuter(
                contextToUse,
                dataSet.getForm(), CommandExecuter.NO_OP_CONTEXT,
                changes, -1, doSearch, true, false, CommandExecuter.NO_OP_PROGRESS, null);
    }


    /**
     * The session is acquired for the whole load and released in both onCompleted() and
     * onError(). The errors list is shared with the callback. Load mode 1 saves pending changes
     * only when there are any. Mode 3 checks the record before saving. Mode 2 and any other value
     * just bind the views.
     */
    private void loadAndShow(final RunActState settings, final SavedState savedState, final FormLayout formLayout, String formName, final ResultCallback callback) {
        // pendingActions collects commands that need a form item during the save and are applied
        // in the map step once the views exist.
        final List<CommandGroup> pendingActions = new ArrayList<>();
        final ArrayList<String> errors = new ArrayList<>();
        final ViewPair[] viewPair = new ViewPair[2];

        formViews[0].title = "FormDb 0 Loading " + formName;
        formViews[1].title = "FormDb 1 Loading " + formName;

        // This acquire holds the session for the whole load and pairs with the release in
        // onCompleted or onError.
        if (formSession != null) formSession.acquire();

        final ProgressDialogController progress = new ProgressDialogController(groupContext.getActivity());
        FormManager.getInstance()
                .loadAsync(groupContext, formName, progress.observeProgress(), FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES, FormDb.ErrorMode.APPEND_ERRORS, errors)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<FormDb, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(FormDb formDb) {
                        // The load kind from loadFormDb picks the next step: 0 reports failure
                        // without binding, the others bind the pages first.
                        int loadMode = loadFormDb(formDb, settings, savedState, viewPair, errors);
                        switch (loadMode) {
                            case 0:
                                return Observable.just(false);

                            case 1:
                                applyLoadedViews(settings, viewPair, formLayout, errors);
                                if (pendingChanges != null && !pendingChanges.isEmpty()) {
                                    return saveRecord(viewPair[0], pendingActions);
                                }
                                return Observable.just(true);

                            case 3:
                                applyLoadedViews(settings, viewPair, formLayout, errors);
                                return checkSaveAsync(viewPair[0])
                                        .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                                            @Override
                                            public Observable<Boolean> call(Boolean ready) {
                                                return ready ?
                                                        saveRecord(viewPair[0], pendingActions) : Observable.just(false);
                                            }
                                        });

                            default:
                                applyLoadedViews(settings, viewPair, formLayout, errors);
                                return Observable.just(true);
                        }
                    }
                })
                .map(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean okay) {
                        if (okay) {
                            for (CommandGroup next : pendingActions) {
                                FormRunControlView.this.applyCommand(next, null);
                            }
                            if (savedState == null)
                                formViews[0].refreshDataSource();
                            restoreAfterRun(settings, formViews[0]);
                        }
                        return okay;
                    }
                })
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                        progress.dismissDialog();
                        if (formSession != null)
                            formSession.release();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        progress.dismissDialog();
                        SailUtils.logError("SF", throwable);
                        if (formSession != null)
                            formSession.release();
                        callback.onResult(false, errors);
                    }

                    // Reports each value from the chain; an error reports false instead.
                    @Override
                    public void onNext(Boolean okay) {
                        callback.onResult(okay, errors);
                    }
                });
    }


    /**
     * Runs the picture check on the pair's form pages and data set.
     */
    public Observable<Boolean> checkSaveAsync(ViewPair viewPair) {

        return loadRecordCheck(viewPair.context, viewPair.getPageList(), viewPair.dataSet)
                .toObservable();
    }


    /**
     * An AsyncSubject emits only the last value it received, and only on completion. Seeding it
     * with true makes the result true unless some save result has a finishing status, which
     * replaces it with false. Example: DONE, DONE gives true; DONE then a finishing status gives
     * false. Errors are logged and passed on.
     */
    private Observable<Boolean> saveRecord(final ViewPair viewPair, final List<CommandGroup> pendingActions) {
        final AsyncSubject<Boolean> endAsync = AsyncSubject.create();
        endAsync.onNext(true);

        saveAndApply(viewPair, pendingChanges, pendingActions, true)
                .subscribe(new Subscriber<CommandResult>() {
                    @Override
                    public void onNext(CommandResult result) {
                        if (result.status.isFinishing())
                            endAsync.onNext(false);
                    }

                    @Override
                    public void onCompleted() {
                        endAsync.onCompleted();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        SailUtils.logError("SF", throwable);
                        endAsync.onError(throwable);
                    }
                });
        return endAsync;
    }


    /**
     * Saves pending changes against the current page's data set; a failed result gives false.
     */
    private Observable<Boolean> saveRecordAsync(final GroupContext fragmentHost) {
        final List<CommandGroup> pendingActions = new ArrayList<>();
        return saveAndProcessChanges(fragmentHost, pendingChanges, currentView().getDataSource(), pendingActions, true)
                .flatMap(new Func1<CommandResult, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(CommandResult result) {

                        switch (result.status) {
                            case FAILED:
                                return Observable.just(false);

                            default:
                                // Queued form-item commands are applied and the data source
                                // refreshed only when at least one was queued; the emission is
                                // true either way.
                                if (pendingActions.size() > 0) {

                                    for (CommandGroup next : pendingActions) {
                                        FormRunControlView.this.applyCommand(next, null);
                                    }

                                    currentView().refreshDataSource();
                                }
                                return Observable.just(true);
                        }
                    }
                });
    }

    /**
     * Gestures are told apart by their GestureType ordinal; true means handled.
     */
    @Override
    public boolean onUnhandledGesture(GestureController.GestureType eventName, float direction1, float direction2) {
        // gestures are matched by their position in GestureType
        int gesture = eventName.ordinal();
        switch (gesture) {

            // Ordinal 0 cancels any pending fling check and stops the scroller's animations.
            case 0:
                if (flingTimer != null) {
                    flingTimer.unsubscribe();
                    flingTimer = null;
                }
                scroller.clearAll();
                return true;

            // After 20 ms on the main thread, a fling rounds a pending offset to a full page while
            // focus is still being checked, so the slide completes once the check passes; during
            // scrolling it settles the pages. Handled here but returns false.
            case 25:
                flingTimer = Observable.timer(20L, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(timeTicks -> {
                        }, throwable -> {
                        }, () -> {
                            switch (viewState) {
                                case LOOSING_FOCUS:
                                    if (swipeOffset > 0)
                                        swipeOffset = pageWidth;
                                    if (swipeOffset < 0)
                                        swipeOffset = -pageWidth;
                                    break;
                                case SCROLLING:
                                    // finish moving the views to the right locations
                                    settleScroll();
                                    break;
                                default:
                                    break;
                            }
                        });
                break;

            default:
                // Ordinals 12 and 13 navigate whole records; 22 and 23 dismiss popups before
                // scrolling; 7 and 8 only scroll; other ordinals are unhandled.
                switch (gesture) {
                    case 12:
                        handleNavigation(SlideDirection.LAST);
                        return true;
                    case 13:
                        handleNavigation(SlideDirection.NEXT);
                        return true;
                    case 22:
                    case 23:
                        getPopupViewLayout().dismissAll();
                        break;
                    case 7:
                    case 8:
                        break;
                    default:
                        return false;
                }
                // The horizontal value is negated and truncated. Example: direction1 30.7 gives a
                // delta of -30.
                handleScrollDelta((int) -direction1);
                return true;
        }

        return false;
    }

    /**
     * Hides both buttons; canSwipe is not changed here.
     */
    private void hidePullButtons() {
        rightPull.setVisibility(View.INVISIBLE);
        leftPull.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing without an open session, leaving pullButtonsVisible as it was.
     */
    private void updatePullButtons() {
        if (formSession != null && !formSession.isClosed()) {
            layoutPullButtons();
            fadeAnimation.reset();
            // Recomputed from scratch: each side with a record gets a fading-in button and sets
            // the flag; a side without one loses its animation and is hidden.
            pullButtonsVisible = false;

            if (currentView().hasPrevious()) {
                leftPull.setVisibility(View.VISIBLE);
                leftPull.startAnimation(fadeAnimation);
                fadeAnimation.setDuration(800);
                pullButtonsVisible = true;
            } else {
                leftPull.setAnimation(null);
                leftPull.setVisibility(View.GONE);
            }
            if (currentView().hasNext(formSession)) {
                rightPull.setVisibility(View.VISIBLE);
                rightPull.startAnimation(fadeAnimation);
                fadeAnimation.setDuration(800);
                pullButtonsVisible = true;
            } else {
                rightPull.setAnimation(null);
                rightPull.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Setting the field to null makes later calls and session checks treat the view as having no
     * session.
     */
    private void releaseSession(String caller) {
        if (formSession == null)
            return;

        formSession.release();
        formSession = null;
    }

    /**
     * Closes the session cursor, tagging the close with the message.
     */
    private void logState(String message) {
        if (formSession != null) {
            formSession.closeCursor("FormRunControlView " + message);
        }
    }

    /**
     * Duration scales with distance. Example: pageWidth 1000 and target -1000 give 350 ms; target
     * -200 gives 70, raised to 100.
     */
    private void animateScroll(int targetOffset, final Runnable slideListener, ViewAnimator.IntCallback scrollListener) {
        setState(ViewState.ANIMATING);

        final int offset = Math.max(100, Math.abs(targetOffset) * ANIMATE_TIME_MAX / pageWidth);
        scroller.addIndexAnimationWithEnd(0, targetOffset, offset, scrollListener, slideListener);
        // Resetting makes scrollListener measure the first tick of this animation from 0.
        scrollDelta = 0;
        invalidate();
    }

    /**
     * Commits the focused field and hides the keyboard before sliding one page left.
     */
    private void scrollForwardAfterFocus(final Runnable runAfter) {
        clearFocusThen(() -> animateScroll(horizontalOffset - pageWidth, runAfter, scrollListener));
    }

    private void scrollBackwardAfterFocus(final Runnable runAfter) {
        clearFocusThen(() -> animateScroll(horizontalOffset + pageWidth, runAfter, scrollListener));
    }

    /**
     * With no target view, this view takes focus.
     */
    private void requestFocusOn(View access) {
        if (access != null)
            access.requestFocus();
        else requestFocus();
    }

    /**
     * The back page gets its own copied context and data set only when browsing a list position;
     * errors from opening it are discarded. With a new record there is no back pair, so page 1
     * stays unbound.
     */
    private void prepareBackView(RunActState settings, ViewPair[] viewPairs) {
        if (settings.getListPos() != -1) {
            FormDb formDb = viewPairs[0].dataSet.getForm();
            GroupContext nextContext = GroupContext.copy(this.groupContext);
            FormDataSet nextRun = formDb.openRecord(nextContext, FormDataSet.OpenMode.OPEN_FULLY_NO_ERRORS, new ArrayList<String>(),
                    "ControlView 1");
            viewPairs[1] = new ViewPair(nextRun, nextContext);
            formViews[1].setContext(nextContext);

        } else {
            viewPairs[1] = null;
        }
    }

    /**
     * The back pair is prepared before binding, so bindViews sees it; the activity receives the
     * layout first.
     */
    private void applyLoadedViews(RunActState runState, ViewPair[] viewPair, FormLayout formLayout, ArrayList<String> errors) {
        prepareBackView(runState, viewPair);
        FormRunAct formAct = (FormRunAct) viewPair[0].context.getActivity();
        formAct.setFormLayout(formLayout);
        bindViews(viewPair, runState, formLayout, errors);
    }

    /**
     * Returns 2 when saved state is restored and only changes are loaded over it. Returns 3 after
     * clearing item state and loading all fields, which loadAndShow follows with a picture check
     * before saving.
     */
    private int setupViews(GroupContext context, FormDataSet into, SavedState savedState) {
        if (savedState != null && savedState.dataSetState != null) {
            into.restoreState(context, savedState.dataSetState, 0);
            // The record id is the first long of the session's current row.
            long recId = formSession.getFirstLong("FormRunControlView return from start");
            into.loadRecordAllPushMergePop(context, formSession.getDatabase(), recordSet, recId, FormDataSet.LoadMode.LOAD_ONLY_CHANGES_RETURNING, 1,
                    "setupNewViews");
            return 2;
        } else {
            long recId = formSession.getFirstLong("FormRunControlView ");
            into.clearItemsState();
            into.loadRecordAllPushMergePop(context, formSession.getDatabase(), recordSet, recId, FormDataSet.LoadMode.LOAD_ALL_FIELDS, 1,
                    "setupNewViews");
            return 3;
        }
    }

    /**
     * Loads the next position into the back page; with no next record it emits false without
     * acquiring the session.
     */
    private Single<Boolean> loadNextViewAsync() {
        if (currentView().hasNext(formSession)) {
            ((BasePermissionActivity) getContext()).showPopup(TipTrigger.FORM_SWIPE);
            formSession.acquire(); // moveToPosition releases it when the load ends, cancelNextTask if cancelled before
            return backView().moveToPosition(currentView().getNextPosition(), formSession, recordSet,
                    FormDataSet.LoadMode.LOAD_ALL_FIELDS, true, "loadNextView");
        } else {
            return Single.just(false);
        }
    }

    /**
     * Mirrors loadNextViewAsync for the previous position; its acquire pairs with the release in
     * the load or in cancelLastTask.
     */
    private Single<Boolean> loadLastViewAsync() {
        if (currentView().hasPrevious()) {
            ((BasePermissionActivity) getContext()).showPopup(TipTrigger.FORM_SWIPE);
            formSession.acquire(); // moveToPosition releases it when the load ends, cancelLastTask if cancelled before
            return backView().moveToPosition(currentView().getPreviousPosition(), formSession, recordSet,
                    FormDataSet.LoadMode.LOAD_ALL_FIELDS, true, "loadLastView");
        } else {
            return Single.just(false);
        }
    }

    /**
     * NONE falls to the forward load; startSlide passes only NEXT or LAST.
     */
    private Single<Boolean> loadViewAsync(SlideDirection direction) {
        return direction == SlideDirection.LAST ? loadLastViewAsync() : loadNextViewAsync();
    }


    /**
     * Once the back page is loaded, a slide starts only if the pending offset has reached a full
     * page; a shorter offset waits for more drag or a fling to round it up.
     */
    private Subscription startLoadTask(final SlideDirection direction, final Runnable slideListener) {

        return loadViewAsync(direction)
                .subscribe(aBoolean -> {
                    if (swipeOffset >= pageWidth) {
                        slideForward(slideListener);
                    } else if (swipeOffset <= -pageWidth) {
                        slideBackward(slideListener);
                    }
                }, throwable -> {
                    SailUtils.logError("SF", throwable);

                    // A failed load unlocks the view, drops the pending offset and settles the
                    // pages.
                    setState(ViewState.VIEW_LOCKED);
                    swipeOffset = 0;
                    settleScroll();
                });
    }
}
