/*
 * Hosts one running form: onCreate reads the launch extras to find the form id, group context, run
 * state and menu, and onResume loads a layout and hands everything to the FormRunControlView.
 * Button, menu and back clicks first pass through postOnView, which waits for the focused field to
 * validate, then run menu commands through runCommands and executeCommands. Every activity result
 * is parked in pendingResult and dispatched only after the view has resumed; picture capture
 * chains several results together through photoData and subjectId. Barcode scanning is a chain of
 * frame animations handed to the helper classes, and onSaveInstanceState stores the group context
 * and view state in the cache registry and the bundle for recreation.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.BarcodeView;
import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.ScannerView;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.adapters.AsyncSearch;
import com.garvalio.adapters.SearchResultsAdapter;
import com.garvalio.adapters.SectionGroup;
import com.garvalio.commands.ActivityHolder;
import com.garvalio.commands.CommandExecuter;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandResult;
import com.garvalio.commands.CommandStatus;
import com.garvalio.commands.CommandType;
import com.garvalio.commands.MenuAction;
import com.garvalio.commands.MenuType;
import com.garvalio.common.ActivityResult;
import com.garvalio.common.AppUtils;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.ImageUtils;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.SailUtils;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;
import com.garvalio.data.QueryBuilder;
import com.garvalio.database.FormStore;
import com.garvalio.dialogs2.EnterPasswordDlg;
import com.garvalio.dialogs2.ErrorListDialog;
import com.garvalio.dialogs2.YesNoDialog;
import com.garvalio.entry.CacheRegistry;
import com.garvalio.entry.FormDataSet;
import com.garvalio.entry.BaseField.UpdateMode;
import com.garvalio.form.items.FormItem;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.PhotoData;
import com.garvalio.entry.format.PictureField;
import com.garvalio.entry.format.TextFieldControl;
import com.garvalio.form.layout.FormLayout;
import com.garvalio.form.layout.PageLayoutSet;
import com.garvalio.form.layout.ScreenSize;
import com.garvalio.form.layout.ScreenSizeManager;
import com.garvalio.forms.views.PictureFieldView;
import com.garvalio.forms.views.ScrollingEditText;
import com.garvalio.rx.LoggingSubscriber;
import com.garvalio.views.FormRunControlView;
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.BubblePopupView;
import com.garvalio.views.popup.MenuPopup;
import com.garvalio.views.popup.Popup;
import com.garvalio.views.popup.Tip;
import com.garvalio.views.popup.TipTrigger;

import rx.Observable;
import rx.Single;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FormRunAct
    extends BasePermissionActivity
    implements BasePopup.PopupCallback, BubblePopupView.PopupAttachListener, PopupViewLayout.LayoutListener,
               CommandGroup.JsonValuesListener, View.OnClickListener, ResultProvider, ViewAsyncHelper,
               RectLayoutListener, CommandExecuter.ResultHandler, CommandExecuter.CommandRunner {
  /**
   * Passed as the comment to RunActState.forNoRecord for external launches; its value is null.
   */
  public static final String NO_GUID = null;
  /**
   * Package-visible so BarcodeScanStarter, BarcodeScanListener and BarcodeImageCleaner can reach
   * the camera surface and the animated frame image.
   */
  SurfaceView surfaceView;
  ImageView barcodeImage;
  private Intent intent;
  private String formGuid;
  /**
   * True when the launch intent lacks the "internal" extra that putLaunchExtras sets; external
   * launches start with no record and may require a password.
   */
  private boolean external;
  private String formTitle;
  private RunActState runActState = null;
  /**
   * Makes the form-error list appear at most once per activity instance, even though onResume runs
   * many times.
   */
  private boolean errorsShown;
  /**
   * Taken from the intent only on a fresh creation and cleared in the onResumeView callback, so
   * the launch commands run once and not again after recreation.
   */
  private String pendingCommands;
  private FormLayout formLayout;
  FormRunControlView runView;
  /**
   * Search field width measured on the first onSearchClick; zero means it has not been measured
   * yet.
   */
  private int searchWidth;
  private GroupContext groupContext;
  /**
   * Restored in onRestoreInstanceState, handed to onResumeView and then cleared, so only the first
   * resume after recreation restores view state.
   */
  private FormRunControlView.SavedState savedState;
  /**
   * Carries the picture being captured across the chain of activity results; saved under
   * "picCapture" so it survives recreation.
   */
  private PhotoData photoData;
  /**
   * A result that arrived before the view could take it; processPendingResult dispatches it after
   * a successful resume.
   */
  private ActivityResult pendingResult;
  /**
   * Request id from ActivityHolder.registerRequest in fetchResult; dispatchResult completes it for
   * request 22 and the bundle keeps it across recreation.
   */
  private int subjectId;
  private MenuType menuType;
  /**
   * Null until loadMenuEntries runs; onValues may replace it later. findMenuEntry and
   * updateActionButtons read it.
   */
  private List<MenuType.MenuEntry> menuEntries;
  /**
   * Cache registry entry holding the group context, created in onSaveInstanceState and
   * unregistered by the next save or by finish.
   */
  private Integer cacheId;
  /**
   * Cache entry stashed by the saved view state; tracked so finish or the next save can unregister
   * it.
   */
  private Integer savedStateCacheId;

  /**
   * Runs after onResumeView succeeds so the form views exist to take the result; cleared so the
   * same result is not dispatched twice.
   */
  private void processPendingResult() {
    if (pendingResult != null) {
      dispatchResult(pendingResult.getRequestCode(), pendingResult.getResultCode(), pendingResult.getData());
      pendingResult = null;
    }
  }

  /**
   * Order matters: with no view just finish; an open barcode preview is closed first; a showing
   * popup swallows the press; otherwise validate, then navigate back or leave.
   */
  private void handleBack() {
    if (null == runView) {
      finish();
    }
    else {
      if (hideBarcodePreview()) {
        return;
      }

      PopupViewLayout layout = getPopupLayout();
      if (layout.isShowing()) {
        return;
      }

      // The task runs only when validation of the focused field emits true, so an invalid entry
      // keeps the user on the form.
      postOnView(null, new Runnable() {
        @Override
        public void run() {
          // navigateBack is true when a back menu entry exists and its commands were started; only
          // without one does the activity finish or prompt to save.
          if (!navigateBack()) {
            if (!runView.hasUnsavedChanges()) {
              finish();
            }
            else {
              // Code 7 is the branch in showSaveDialog that finishes on button 0 and saves then
              // finishes on button -1.
              showSaveDialog(7);
            }
          }
        }
      });
    }
  }

  /**
   * Reverses the opening animation, from the scanner framing rect back to the field rect that
   * layoutInRect stored as the image tag. Returns true when a preview was open, so the back press
   * is consumed.
   */
  private boolean hideBarcodePreview() {
    BarcodeView view = BarcodeView.getInstance();
    if (view.isOpen()) {
      Rect cur = (Rect)barcodeImage.getTag();
      Rect next = view.getFramingRect();
      // Decoding stops before the shrink animation, so no result can arrive while the frame
      // closes.
      view.stopDecoding();
      barcodeImage.setImageResource(DrawableIds.rect_gray);
      barcodeImage.layout(next.left, next.top, next.right, next.bottom);
      runView.animateFocusRect(barcodeImage, next, cur, new Runnable() {
        @Override
        public void run() {
          barcodeImage.setImageResource(0);
          barcodeImage.layout(0, 0, 0, 0);
          barcodeImage.setVisibility(View.GONE);
        }
      });
      return true;
    }
    return false;
  }

  /**
   * The "internal" extra set to true is what makes onCreate treat the launch as internal instead
   * of external.
   */
  public static void putLaunchExtras(Intent intent, String formGuid, RunActState runActState) {
    intent.putExtra("formGuid", formGuid);
    intent.putExtra("runActState", runActState);
    intent.putExtra("internal", true);
  }

  /**
   * The isFinishing check keeps several finishing results in one command run from calling finish
   * repeatedly.
   */
  private void handleResultStatus(CommandResult result) {
    if (result.status.isFinishing()) {
      if (!isFinishing()) {
        finish();
      }
    }
  }

  private boolean navigateBack() {
    // Uses the FORM_BACK ordinal as the key that findMenuEntry matches against entry ordinals.
    return runMenuAction(runView.getCurGroupContext(), MenuAction.FORM_BACK.ordinal());
  }

  /**
   * Unlike runMenuAction, this skips the database check and returns nothing; onMenuClick uses it
   * while the record is new.
   */
  private void runFormMenuAction(GroupContext groupContext, int menuAct) {
    MenuType.MenuEntry entry = findMenuEntry(menuAct);
    if (entry != null) {
      runCommands(runView.getCurFormDataSet(), entry.getCommands(), CommandExecuter.NO_OP_RESULT, -1, false, false, null);
    }
  }

  /**
   * Runs the menu action if it is defined. Returns false if there is no database or the action can't be found.
   */
  private boolean runMenuAction(GroupContext groupContext, int menuAct) {
    if (runView.getSQLiteDatabase() != null) {
      MenuType.MenuEntry entry = findMenuEntry(menuAct);
      if (entry != null) {
        // Commands run asynchronously, so true means they were started, not that they finished.
        runCommands(currentDataSet(), entry.getCommands(), CommandExecuter.NO_OP_RESULT, -1, false, false, null);
        return true;
      }
    }
    return false;
  }

  /**
   * Prefers action2 over action1 and returns the first visible one's screen rect; null, when
   * neither is visible, makes onResume skip its tips.
   */
  private Rect getActionRect() {
    View actionView = findViewById(ViewIds.action2);
    if (actionView.getVisibility() == View.VISIBLE) {
      return SailUtils.getScreenRect(actionView);
    }
    else {
      actionView = findViewById(ViewIds.action1);
      if (actionView.getVisibility() == View.VISIBLE) {
        return SailUtils.getScreenRect(actionView);
      }
    }
    return null;
  }

  /**
   * Resolves the picture field by the name kept in photoData; null when there is no photo data,
   * the name is empty, or the item is not a PictureField.
   */
  private PictureField findPictureField(PhotoData photoData) {
    if (photoData != null) {
      String pictureFieldName = photoData.getName();
      if (!TextUtils.isEmpty(pictureFieldName)) {
        FormItem item = runView.getFormItem(pictureFieldName);
        if (item instanceof PictureField) {
          return (PictureField)item;
        }
      }
    }
    return null;
  }

  /**
   * Linear search by MenuAction ordinal; the first match wins, and null is returned when entries
   * are not loaded or none match.
   */
  private MenuType.MenuEntry findMenuEntry(int menuAct) {
    if (menuEntries != null) {
      for (MenuType.MenuEntry entry : menuEntries) {
        if (entry.getMenuItem().ordinal() == menuAct) {
          return entry;
        }
      }
    }
    return null;
  }

  /**
   * Bit mask compared by MenuAction.matchesFlags. Example: a pro user on a phone with a new
   * internal record gives 32 | 0 | 2 | 0 = 34; the same saved record in an external launch gives
   * 64 | 128 | 2 = 194.
   */
  private int buildMenuFlags() {
    int pro_flag = (AppUtils.getAppType(this).isProUser() ? 2 : 0);
    int tablet_flag = (AppUtils.getAppType(this).isTablet() ? 4 : 0);
    // Exactly one of 32 (new) or 64 (saved) is always set.
    int newSavedFlag = runView.isRecordNew() ? 32 : 64;
    int internalFlag = external ? 128 : 0;
    return newSavedFlag | internalFlag | pro_flag | tablet_flag;
  }

  private PopupViewLayout getPopupLayout() {
    return (PopupViewLayout)findViewById(ViewIds.popupviewlayout);
  }

  /**
   * The caller's search flag goes to newIntentWithCache; the form id and run state are added as
   * launch extras, which marks the launch internal.
   */
  public static Intent createFormIntent(GroupContext groupContext, String formGuid, boolean search, RunActState runActState, String comment) {
    Intent intent = groupContext.newIntentWithCache(FormRunAct.class, search, comment);
    putLaunchExtras(intent, formGuid, runActState);
    return intent;
  }

  /**
   * The caller's comment goes into the run state, while the intent gets a fixed tag naming this
   * factory.
   */
  public static Intent createNoRecordIntent(GroupContext groupContext, String formGuid, boolean search, String comment) {
    RunActState runActState = RunActState.forNoRecord(comment);
    return createFormIntent(groupContext, formGuid, search, runActState, "FormRunAct makeNoRecIntent");
  }

  /**
   * recId -1 means no record: the state falls back to no-record and the "search" extra is forced
   * on, so onCreate opens the search bar.
   */
  public static Intent createRecordIntent(GroupContext groupContext, FormDb form, boolean search, long recId, boolean newRec, String comment) {
    RunActState runActState;
    if (recId != -1L) {
      runActState = RunActState.forRemoteForm(groupContext, form, recId, comment);
    }
    else {
      runActState = RunActState.forNoRecord(comment);
      search = true;
    }
    Intent intent = createFormIntent(groupContext, form.getFormId(), newRec, runActState, "FormRunAct makeSingleRecIntent1");
    intent.putExtra("search", search);
    return intent;
  }

  /**
   * recId -1 falls back to a no-record state; otherwise the query builder and record id seed a
   * single-record state. No "search" extra is set, so the search bar starts collapsed.
   */
  public static Intent createSingleRecordIntent(GroupContext groupContext, String formGuid, QueryBuilder queryBuilder, long recId, String comment) {
    RunActState runActState;
    if (recId != -1L) {
      runActState = RunActState.forSingleRecord(queryBuilder, recId, comment);
    }
    else {
      runActState = RunActState.forNoRecord(comment);
    }
    return createFormIntent(groupContext, formGuid, false, runActState, "FormRunAct makeSingleRecIntent2");
  }

  /**
   * The view tag is the MenuAction set by setupActionButton. Back goes through handleBack, MENU
   * opens a popup of entries, and any other action runs its entry directly.
   */
  private void onMenuClick(View view) {
    MenuAction action = (MenuAction)view.getTag();
    if (action.isBack()) {
      handleBack();
    }
    else if (action == MenuAction.MENU) {
      final PopupViewLayout layout = getPopupLayout();
      MenuPopup menu = new MenuPopup(this, "Menu", BasePopup.ArrowPosition.TOP, new BasePopup.PopupCallback() {
        @Override
        public void onSelected(Popup popup, int which, boolean selected) {
          // The popup is dismissed before the action runs; `which` is passed on as the menu-action
          // key.
          layout.dismissPopup(popup.getPopupId());
          runMenuAction(runView.getCurGroupContext(), which);
        }
      });
      // Only entries whose flags match the current record state and user are offered.
      int any_flags = buildMenuFlags();
      for (MenuType.MenuEntry entry : menuEntries) {
        if (entry.getMenuItem().matchesFlags(any_flags)) {
          entry.getMenuItem().showItem(this, any_flags, menu);
        }
      }

      // The popup is shown only if at least one item was added, anchored under the centre of the
      // tapped button.
      if (menu.hasListView()) {
        Rect rect = SailUtils.getScreenRect(view);
        layout.showPopupAt(menu, rect.centerX(), rect.bottom, true);
      }
    }
    else {
      showPopup(TipTrigger.FORM_REPLACE);
      // New records go through runFormMenuAction, which does not require a database; saved records
      // go through runMenuAction.
      if (runView.isRecordNew()) {
        runFormMenuAction(runView.getCurGroupContext(), action.ordinal());
      }
      else {
        runMenuAction(runView.getCurGroupContext(), action.ordinal());
      }
    }
  }

  private void preparePhoto(PictureFieldView fieldView, Uri uri) {
    // Replaces any earlier capture context; the uri may be null until a picker result supplies one
    // in dispatchResult.
    photoData = new PhotoData(fieldView);
    photoData.setUri(uri);
  }

  /**
   * The tag is read back by onMenuClick, and the activity itself is the click listener.
   */
  private void setupActionButton(ImageButton ib, MenuAction action) {
    ib.setVisibility(View.VISIBLE);
    ib.setImageResource(action.getIconId());
    ib.setTag(action);
    ib.setOnClickListener(this);
  }

  /**
   * Wires the search field to an AsyncSearch: the searcher filters records of the current data set
   * by the typed words, and the validator jumps to the chosen record.
   */
  private void showSearch() {
    final View searchView = findViewById(ViewIds.search);
    searchView.setVisibility(View.VISIBLE);
    final ScrollingEditText searchText = (ScrollingEditText)findViewById(ViewIds.searchText);
    SailUtils.applyEntryStyle(this, searchText);
    searchText.setYOverlap(0);
    AsyncSearch.Searcher searcher =
        new AsyncSearch.Searcher() {
          @Override
          public void search(GroupContext context, CharSequence search_on, AsyncSearch.ResultCallback callback) {
            // An empty query returns a null adapter, clearing the results.
            if (TextUtils.isEmpty(search_on)) {
              callback.onResult(null);
            }
            else {
              List<String> terms = SailUtils.splitWords(search_on);
              // On success the store goes to the results adapter; on every other path it is closed
              // here before reporting null.
              FormStore formStore = new FormStore(groupContext.groupAccess);
              if (terms != null) {
                QueryBuilder queryBuilder = new QueryBuilder(false);
                SectionGroup sectionGroup = runView.getCurFormDataSet().filterRecords(formStore, terms, queryBuilder);
                if (sectionGroup != null) {
                  SearchResultsAdapter resultsAdapter = new SearchResultsAdapter(FormRunAct.this, formStore, sectionGroup);
                  callback.onResult(resultsAdapter);
                  return;
                }
              }
              formStore.close();
              callback.onResult(null);
            }
          }
        };

    AsyncSearch.Validator validator =
        new AsyncSearch.Validator() {
          @Override
          public boolean validate(int index, Object adapterObj, UpdateMode updateMode) {
            // The index picks a record id from the SectionGroup; the record becomes pending, then
            // onSearchClick collapses the search bar and the popup is dismissed.
            SectionGroup results = (SectionGroup)adapterObj;
            long id = results.getItemId(index);
            runView.setPendingRecord(id, "FormRunAct onItemSelected");
            onSearchClick(searchView);
            searchText.dismissPopup();
            return true;
          }
        };

    searchText.attachFilter(new AsyncSearch(groupContext, 0, searcher, validator), false);
  }

  /**
   * The menuAction code chooses what follows the user's answer: 8 to 10 are navigation events, 7
   * is leaving the form; any other code ignores the answer.
   */
  public void showSaveDialog(final int menuAction) {
    YesNoDialog dialog = new YesNoDialog(this);
    dialog.setTitleRes(ResourceIds.saveChanges);
    dialog.setMessageRes(ResourceIds.yourDataChanged);
    dialog.setCancelTextRes(ResourceIds.ignore);
    dialog.show();

    dialog.setResultListener(new YesNoDialog.ResultListener() {

      @Override
      public void onResult(int buttonId) {
        switch (menuAction) {
        case 8:
        case 9:
        case 10:
          switch (buttonId) {
          case -1:
            // Saves asynchronously on the main thread; on success the requested navigation runs,
            // on failure navigation event 8 runs.
            runView.saveReplaceAsync().subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingSubscriber<Boolean>() {
              @Override
              public void onNext(Boolean data) {
                if (data) {
                  runView.onNavigationEvent(menuAction);
                } else {
                  runView.onNavigationEvent(8);
                }
              }
            });
            break;
          case 0:
            // Button 0 navigates without saving and button 1 falls back to event 8; other buttons
            // do nothing.
            runView.onNavigationEvent(menuAction);
            break;
          case 1:
            runView.onNavigationEvent(8);
            break;
          }
          break;

        case 7:
          switch (buttonId) {
          // Button 0 leaves without saving; button -1 saves and leaves only if the save succeeded.
          // Other buttons leave the activity open.
          case 0:
            finish();
            break;
          case -1:
            runView.saveReplaceAsync().subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingSubscriber<Boolean>() {
              @Override
              public void onNext(Boolean data) {
                if (data) {
                  FormRunAct.this.finish();
                }
              }
            });
            break;
          }
          break;
        }
      }
    });
  }

  /**
   * Always reads the view's current data set, so it follows record changes.
   */
  public FormDataSet currentDataSet() { return runView.getCurFormDataSet(); }

  /**
   * Routes a deferred activity result by request code; only codes listed here have an effect, all
   * others are ignored.
   */
  protected void dispatchResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 2:
      case 3:
      case 13:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19: {
        // handled by the form views
        runView.handleActivityResult(requestCode, resultCode, data);
        break;
      }

      // Result of the gallery picker started in onSelected; the chosen image is copied and resized
      // with request 5, so it arrives again through case 5.
      case 4: {
        if (resultCode == RESULT_OK && data != null) {
          Uri imageUri = data.getData();
          photoData.setUri(imageUri);
          photoData.copyAndResize(this, 5);
        }
        break;
      }

      // Loads the resized file named in the extra and puts its bytes into the picture field.
      // Updates stay locked during the load and are unlocked on both success and error.
      case 5: {
        if (resultCode == RESULT_OK) {
          String fileName = data.getStringExtra("com.picrop.filename");
          final PictureField controller = findPictureField(photoData);
          if (controller != null) {
            controller.onSearchCleared();
            controller.lockUpdates();
            // Single.defer delays the load until subscription; results come back on the main
            // thread, and addSubscription registers the subscription.
            addSubscription(Single.defer(() -> ImageUtils.loadImageAsync(FormRunAct.this, fileName)).observeOn(AndroidSchedulers.mainThread()).subscribe(bytes -> {
              controller.unlockUpdates();
              controller.setPictureBytes(bytes, photoData.getUri().toString(), true);
            }, error -> {
              controller.unlockUpdates();
              controller.hideProgress();
              controller.refresh();
              Log.d("SF", "Failed to load picture " + error.toString());
            }));
          }
        }
        break;
      }

      // Result of the camera request made in onSelected case 0; the photo is saved to the gallery
      // and then resized with request 5, so it finishes through case 5.
      case 6: {
        if (resultCode == RESULT_OK) {
          if (photoData != null) {
            photoData.saveToGallery(this);
            photoData.startSizeActivity(this, 5);
          }
        }
        break;
      }

      // With RESULT_OK the returned record is set on the field, and code 12 passes true as the
      // last argument. On any other result only code 11 restores the pending text.
      case 11:
      case 12: {
        if (resultCode == RESULT_OK) {
          String formId = data.getStringExtra("formDb");
          // Defaults to -1 when the extra is missing.
          long returned_rec = data.getLongExtra("returnedrec", -1L);
          String fieldName = data.getStringExtra("jumpName");
          runView.setRecordValue(formId, returned_rec, fieldName, requestCode == 12);
        }
        else if (requestCode == 11) {
          String fieldName = data.getStringExtra("jumpName");
          runView.setPendingText(fieldName);
        }
        break;
      }

      // An empty or missing "listvalues" sets an empty list; a JSON parse failure leaves the list
      // unchanged.
      case 14: {
        if (resultCode == RESULT_OK) {
          JSONArray jarray = null;
          String listvalues = data.getStringExtra("listvalues");
          String formItemName = data.getStringExtra("item.name");
          try {
            if (!TextUtils.isEmpty(listvalues)) {
              jarray = new JSONArray(listvalues);
            }
            else {
              jarray = new JSONArray();
            }
            runView.getCurForm().setListValues(formItemName, jarray);
          }
          catch (JSONException e) {
            // nothing
          }
        }
        break;
      }

      // Any result other than RESULT_OK closes the form.
      case 21: {
        if (resultCode != RESULT_OK) {
          finish();
        }
        break;
      }

      // Completes the request registered in fetchResult. Under RESULT_OK, every path completes
      // subjectId with DONE or FAILED and clears photoData, so the waiting command observable gets
      // an answer.
      case 22: {
        if (resultCode == RESULT_OK) {
          final PictureField controller = findPictureField(photoData);
          if (controller != null) {
            controller.onSearchCleared();
            controller.lockUpdates();

            addSubscription(
                Single.fromCallable(() -> {
                      photoData.saveToGallery(FormRunAct.this);
                      Bitmap image = photoData.loadBitmap(getContentResolver());
                      if (image == null) {
                        throw new IllegalArgumentException("Failed to load image");
                      }
                      else {
                        return image;
                      }
                    }
                ).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(image -> {
                  controller.unlockUpdates();
                  byte[] pngBytes = ImageUtils.toPngBytes(image);
                  controller.setPictureBytes(pngBytes, photoData.getUri().toString(), true);
                  photoData = null;
                  ActivityHolder.getInstance().completeRequest(subjectId, CommandResult.DONE_RESULT);
                }, error -> {
                  controller.unlockUpdates();
                  controller.hideProgress();
                  controller.refresh();
                  photoData = null;
                  ActivityHolder.getInstance().completeRequest(subjectId, CommandResult.FAILED_RESULT);
                }
                )
            );
          }
          else {
            photoData = null;
            ActivityHolder.getInstance().completeRequest(subjectId, CommandResult.FAILED_RESULT);
          }
        }
        break;
      }

      default: {
        break;
      }
    }
  }

  @Override
  public Observable<CommandResult> handleFormResult(CommandExecuter executer, final CommandResult result) {
    CommandType currentItem = result.getCurrentItem();
    if (currentItem != null) {
      switch (currentItem) {
        case REPLACE_RECORD:
        case SAVE_AS_NEW:
        case SAVE_RECORD:
          // Only a DONE save with a current form puts the table name and record id into the result
          // intent returned to the caller.
          if (result.status == CommandStatus.DONE) {
            if (null != runView.getCurForm()) {
              Intent data = getIntent();
              data.putExtra("formDb", runView.getCurForm().getFormData().getTableName());
              data.putExtra("returnedrec", runView.getCurFormDataSet().getRecId());
              setResult(RESULT_OK, data);
            }
          }
          break;

        case CLEAR_RECORD:
        // Clearing, deleting or discarding marks the result as canceled.
        case DELETE_RECORD:
        case DELETE_NO_UPDATES:
        case DISCARD_RECORD:
        case DELETE_FORM:
          setResult(RESULT_CANCELED, getIntent());
          break;
      }
    }

    switch (result.status) {
      case SAVE_CHANGES:
        // Saves asynchronously; on success the activity finishes and the original result passes
        // through, on failure the command gets FAILED_RESULT instead.
        return runView.saveReplaceAsync().observeOn(AndroidSchedulers.mainThread()).map(new Func1<Boolean, CommandResult>() {
          @Override
          public CommandResult call(Boolean data) {
            if (data) {
              finish();
              return result;
            }
            else {
              return CommandResult.FAILED_RESULT;
            }
          }
        });

      case IGNORE_CHANGES:
        finish();
        return result.toSingle();

      default:
        break;
    }

    // Reached for every status other than SAVE_CHANGES and IGNORE_CHANGES.
    return runView.handleFormResult(executer, result);
  }

  @Override
  public void postOnView(final View view, final Runnable task) {
    addSubscription(validateView(view).observeOn(AndroidSchedulers.mainThread()).subscribe(data -> {
      if (data && task != null) {
        task.run();
      }
    }, throwable -> {
    }));
  }

  @Override
  public void finish() {
    if (!isFinishing()) {
      BarcodeView view = BarcodeView.getInstance();
      view.stopDecoding();
      if (cacheId != null) {
        CacheRegistry.getInstance().unregister(cacheId, "FormRunAct finish");
      }
      if (savedStateCacheId != null) {
        CacheRegistry.getInstance().unregister(savedStateCacheId, "FormRunAct ss finish");
      }
    }
    super.finish();
  }

  @Override
  public void onLaidOut(PopupViewLayout layout) {
    runView.onPopupLayoutAttached(layout);
  }

  @Override
  public Single<Boolean> validateView(View view) {
    return runView.prepareFocusedSave(view);
  }

  @Override
  public void onValues(JSONArray json) {
    List<MenuType.MenuEntry> items = MenuType.parseItems(groupContext, json);
    if (items != null) {
      this.menuEntries = items;
    }
  }

  @Override
  public Observable<CommandResult> fetchResult(CommandResult result, final PictureFieldView fieldView, final PhotoData photoData) {
    this.photoData = photoData;
    this.photoData.setOrientation(result.getCurrent().getPictureRotateParam());
    this.photoData.setPictureScale(result.getCurrent().getFirstPage());
    this.subjectId = ActivityHolder.getInstance().registerRequest();
    return ActivityHolder.getInstance().getRequest(this.subjectId);
  }

  @Override
  public void attach(BubblePopupView.PopupPresenter presenter, View field) {
    Rect rect = SailUtils.getScreenRect(field);
    presenter.show(this, getPopupLayout(), rect, this);
  }

  @Override
  public void runCommands(final FormDataSet dataSet, List<CommandGroup> commands,
                          final PublishSubject<CommandResult> userObserver, int startIndex, boolean cutToOther, boolean noErrors, Object extra) {
    // Null or empty command lists report DONE and complete immediately, so the caller's observer
    // never waits.
    if (commands == null || commands.size() <= 0) {
      if (userObserver != null) {
        userObserver.onNext(CommandResult.DONE_RESULT);
        userObserver.onCompleted();
      }
    }
    else {
      final CommandExecuter executer =
          CommandExecuter.create(runView.getCurGroupContext(), dataSet, commands, CommandExecuter.NO_OP_CONTEXT, startIndex, cutToOther, extra, "FormRunAct");
      executeCommands(executer, userObserver, noErrors);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (!consumeResult(requestCode, resultCode, data)) {
      pendingResult = new ActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onBackPressed() {
    handleBack();
  }

  @Override
  public void onClick(final View view) {
    postOnView(null, new Runnable() {
      @Override
      public void run() {
        onMenuClick(view);
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(ViewIds2.form_run);
    surfaceView = (SurfaceView)findViewById(ViewIds.surfaceView);
    barcodeImage = (ImageView)findViewById(ViewIds.barcodeImageViewer);
    EntryFormat.initDateFormats(this);

    intent = getIntent();

    // Defaults the result to canceled, so leaving without a save returns RESULT_CANCELED with the
    // original intent.
    setResult(RESULT_CANCELED, intent);
    formGuid = intent.getStringExtra("formGuid");
    // Falls back to a second extra key when "formGuid" is absent or empty.
    if (TextUtils.isEmpty(formGuid)) {
      formGuid = intent.getStringExtra("com.sailform.formguid");
    }

    if (TextUtils.isEmpty(formGuid)) {
      AlertAct.showMessage(this, ResourceIds.missingFormGuid, ResourceIds.missingFormGuidMessage);
      finish();
      return;
    }

    // External launches ignore any run state in the intent or bundle and start with no record.
    external = !intent.getBooleanExtra("internal", false);
    if (external) {
      runActState = RunActState.forNoRecord(NO_GUID);
    }

    // A fresh start builds the context with no cache entry; on recreation the cacheId stored by
    // onSaveInstanceState is used when present.
    if (null == savedInstanceState) {
      groupContext = GroupContext.fromIntent(this, intent, formGuid, false, 0);
    }
    else {
      groupContext = GroupContext.fromIntent(this, intent, formGuid, savedInstanceState.containsKey("cacheId"), savedInstanceState.getInt("cacheId"));
    }

    if (groupContext == null) {
      ((ScannerView)getApplication()).showMessage("This Form Not Found in Quillbox.", Toast.LENGTH_LONG);
      finish();
      return;
    }

    if (runActState == null) {
      // The bundle's state takes priority over the intent's on recreation.
      if (savedInstanceState != null) {
        runActState = (RunActState)savedInstanceState.getParcelable("runActState");
      }
      else {
        runActState = intent.getParcelableExtra("runActState");
      }
    }

    if (runActState == null) {
      throw new IllegalStateException("FormRunAct RunActState is null");
    }

    runView = (FormRunControlView)findViewById(ViewIds.form_run_controller);
    runView.registerKeyListener();

    formTitle = FormStore.getTitleBySyncId(groupContext.groupAccess, formGuid);
    // Start search collapsed
    findViewById(ViewIds.searchText).setVisibility(View.INVISIBLE);
    // Set by createRecordIntent, which forces it on when no record id was given.
    if (intent.getBooleanExtra("search", false)) {
      showSearch();
    }
    else {
      SailUtils.zeroWidth(findViewById(ViewIds.search));
    }

    ((TextView)findViewById(ViewIds.title)).setText(formTitle);

    // FORM_STANDARD is passed as the fallback; menuType must be set before loadMenuEntries, which
    // reads it when no JSON is given.
    menuType = MenuType.fromName(intent.getStringExtra("menuGroup"), MenuType.FORM_STANDARD);
    loadMenuEntries(intent.getStringExtra("menuCommands"));

    // Launch commands are read only on a fresh creation, so recreation does not run them again.
    if (savedInstanceState == null) {
      pendingCommands = intent.getStringExtra("commands");
    }

    runActState.fillDefaultValue(groupContext.groupAccess, formGuid);

    if (external) {
      // If the shortcut needs a password and none was passed, a dialog closes the form on any
      // button. A supplied password is checked, and a failed check closes the form.
      boolean required = FormStore.hasShortcutPwFlag(groupContext.groupAccess, formGuid);
      String password = intent.getStringExtra("password");
      if (required && TextUtils.isEmpty(password)) {
        YesNoDialog missing = new YesNoDialog(this);
        missing.setTitleRes(ResourceIds.password);
        missing.setMessageRes(ResourceIds.shortCutMissingPassword);
        missing.hideCancelButton();
        missing.setResultListener(new YesNoDialog.ResultListener() {
          @Override
          public void onResult(int button) {
            finish();
          }
        });
        missing.show();
      }
      if (!TextUtils.isEmpty(password)) {
        new EnterPasswordDlg(this, password, new EnterPasswordDlg.OnPasswordEnteredListener() {
          @Override
          public void onResult(boolean success) {
            if (!success) {
              finish();
            }
          }
        }).show();
      }
    }

    // Picks up a result that onResume stashed in the intent when the orientation required a
    // different renderer.
    pendingResult = intent.getParcelableExtra("actResult");
  }

  @Override
  protected void onPause() {
    // Detaches from ActivityHolder and stops barcode decoding so no scan keeps running while the
    // form is paused.
    ActivityHolder.getInstance().clearActivity();
    runView.onPauseView();
    runView.clearFocusedChild();
    BarcodeView.getInstance().stopDecoding();
    super.onPause();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    photoData = (PhotoData)savedInstanceState.getParcelable("picCapture");
    subjectId = savedInstanceState.getInt("picSubjectId");
    menuType = MenuType.values()[savedInstanceState.getInt("menuGroup")];
    savedState = (FormRunControlView.SavedState)savedInstanceState.getParcelable("savedState");

    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    ActivityHolder.getInstance().setActivity(this);

    PageLayoutSet set = PageLayoutSet.loadLayout(groupContext.groupAccess, formGuid, runActState.getValue());
    ScreenSize currentSize = ScreenSizeManager.getInstance().getCurrentSize();
    // Once found, formLayout is kept across resumes unless setFormLayout replaces it.
    if (set != null &&  formLayout == null) {
      formLayout = set.findLayout(this, groupContext.groupAccess, currentSize, FormRenderer.getInstance().isEnabled());
    }

    FormRenderer currentRenderer = FormRenderer.getInstance();
    // Without a stored layout set, a layout is built from the form setup for the current screen
    // size; a missing form finishes the activity.
    if (formLayout == null) {
      FormDb form = FormManager.getInstance().loadSetup(groupContext, formGuid);
      if (form == null) {
        ((ScannerView)getApplication()).showError("Form missing in FormRunAct.", Toast.LENGTH_LONG);
        finish();
        super.onResume();
        return;
      }

      formLayout = PageLayoutSet.createLayoutFor(form, currentSize).getLayoutFor(currentSize);
    }

    FormRenderer renderer = formLayout.applyOrientation(this);
    // When the layout needs a different renderer than the current one, the pending result is
    // stashed in the intent and the view-state cache entry is released before returning.
    if (renderer.isEnabled() != currentRenderer.isEnabled()) {
      if (pendingResult != null) {
        intent.putExtra("actResult", pendingResult);
      }

      if (savedState != null && savedState.groupContextStashed) {
        CacheRegistry.getInstance().unregister(savedState.groupContextStash, "FormRunView on Rotate");
      }
      super.onResume();
      return;
    }
    // The callback runs once the view has loaded; it clears pendingCommands and savedState so
    // later resumes start fresh.
    runView.onResumeView(groupContext, renderer, runActState, formGuid, formLayout, savedState, pendingCommands, (success, errors) -> {
      pendingCommands = null;
      savedState = null;
      if (!success) {
        finish();
      }
      else {
        updateActionButtons();
        processPendingResult();
        // Form errors are listed only on the first successful resume.
        if (!errorsShown) {
          errorsShown = true;
          AlertAct.showList(FormRunAct.this, ResourceIds.formErrors, errors);
        }

        final PopupViewLayout layout = getPopupLayout();
        // After 500 ms, and only if not finishing and an action button is visible: forms that can
        // swipe records get the SCREEN_FLIP tip centred on screen; otherwise saved records get the
        // SAVE_NEW tip under the button. showOnce decides if a tip appears.
        layout.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (!isFinishing()) {
              Rect rect = getActionRect();
              if (rect != null) {
                if (runView.canSwipeRecord()) {
                  if (Tip.SCREEN_FLIP.showOnce(FormRunAct.this)) {
                    layout.showTip(Tip.SCREEN_FLIP, layout.getWidth() / 2, rect.bottom, BasePopup.ArrowPosition.TOP, FormRunAct.this);
                  }
                }
                else {
                  if (!runView.isRecordNew() && Tip.SAVE_NEW.showOnce(FormRunAct.this)) {
                    layout.showTip(Tip.SAVE_NEW, rect.centerX(), rect.bottom, BasePopup.ArrowPosition.TOP, FormRunAct.this);
                  }
                }
              }
            }
          }
        }, 500);
      }
    });

    super.onResume();
  }

  @Override
  protected void onSaveInstanceState(Bundle bundle) {
    if (photoData != null) {
      bundle.putParcelable("picCapture", photoData);
    }

    if (cacheId != null) {
      CacheRegistry.getInstance().unregister(cacheId, "FormRunAct finish");
    }

    cacheId = groupContext.storeCache(this.toString() + " onSaveInstanceState");
    bundle.putInt("cacheId", cacheId);
    if (savedStateCacheId != null) {
      CacheRegistry.getInstance().unregister(savedStateCacheId, "FormRunAct ss finish");
      savedStateCacheId = null;
    }

    // The view state may carry its own stashed cache entry; its id is kept so finish or the next
    // save can unregister it.
    FormRunControlView.SavedState ss = runView.ensureSavedState(savedState);
    if (ss.groupContextStashed) {
      savedStateCacheId = ss.groupContextStash;
    }
    bundle.putParcelable("savedState", ss);
    bundle.putInt("picSubjectId", subjectId);
    bundle.putInt("menuGroup", menuType.ordinal());
    bundle.putParcelable("runActState", runActState);
    super.onSaveInstanceState(bundle);
  }

  /**
   * Toggles the search field with a slide. The width is measured once, on the first call, and the
   * button's selected state changes only when the slide actually starts.
   */
  public void onSearchClick(View view) {
    final ScrollingEditText searchText = (ScrollingEditText)findViewById(ViewIds.searchText);
    final View title = findViewById(ViewIds.title);
    if (searchWidth == 0) {
      searchWidth = searchText.getWidth();
      searchText.bringToFront();
    }

    if (searchText.getVisibility() != View.VISIBLE) {
      if (searchText.slideIn(searchWidth, new Runnable() {
        @Override
        public void run() {
          SailUtils.focusAndShowKeyboard(searchText);
        }
      })) {
        view.setSelected(true);
        title.setVisibility(View.INVISIBLE);
      }
    }
    else {
      if (searchText.slideOut(new Runnable() {
        @Override
        public void run() {
          SailUtils.hideKeyboard(searchText);
          title.setVisibility(View.VISIBLE);
          searchText.setVisibility(View.INVISIBLE);
        }
      })) {
        view.setSelected(false);
      }
    }
  }

  @Override
  public void layoutInRect(final TextFieldControl controller, Rect rect) {
    // Ignored while a scanner is already open.
    if (!BarcodeView.getInstance().isOpen()) {
      FormRenderer renderer = FormRenderer.getInstance();
      final boolean landscape = renderer.isEnabled();

      Rect srcRect = new Rect(rect);
      int margin = getResources().getDimensionPixelSize(DimenIds.barcodeMargin);
      int framingWidth = renderer.getScreenWidth();
      int maxBarcodeSize = getResources().getDimensionPixelSize(DimenIds.maxBarcodeSize);
      int space = framingWidth - (2 * margin);
      int size = Math.min(maxBarcodeSize, space);
      int left = (framingWidth - size) / 2;
      Rect dstRect = new Rect(left, margin, left + size, margin + size);
      // Moves the field rect into screen terms: with view top 120 and scroll 300, a field top of
      // 500 becomes 320.
      srcRect.offset(0, runView.getTop() - runView.getScrollY());

      barcodeImage.setImageResource(DrawableIds.rect_gray);
      barcodeImage.layout(srcRect.left, srcRect.top, srcRect.right, srcRect.bottom);
      // hideBarcodePreview reads this rect back to animate the frame to the field.
      barcodeImage.setTag(srcRect);
      barcodeImage.setVisibility(View.VISIBLE);
      runView.animateFocusRect(barcodeImage, srcRect, dstRect, new BarcodeScanStarter(this, dstRect, landscape, controller, srcRect));
    }
  }

  @Override
  public void onSelected(Popup popup, int id, boolean selected) {
    if (selected) {
      switch (id) {
      case 0:
        photoData = new PhotoData((PictureFieldView)popup.getTag());
        photoData.requestCameraPicture(this, 6);
        break;
      case 2:
        PictureFieldView fieldView = (PictureFieldView)popup.getTag();
        preparePhoto(fieldView, Uri.parse(fieldView.getFormItemPicture().getPicture()));
        photoData.copyAndResize(this, 5);
        break;
      case 1:
        PictureFieldView fieldView1 = (PictureFieldView)popup.getTag();
        preparePhoto(fieldView1, null);
        Intent pickIntent = new Intent();
        pickIntent.setType("image/*");
        pickIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(pickIntent, 4);
        break;
      case 3:
        PictureFieldView fieldView2 = (PictureFieldView)popup.getTag();
        preparePhoto(fieldView2, null);
        // Null bytes clear the picture.
        fieldView2.getFormItemPicture().setPictureBytes(null, null, true);
        break;
      }
      getPopupLayout().dismissPopup(popup.getPopupId());
    }
  }


  public void setFormLayout(FormLayout layout) {
    formLayout = layout;
  }

  public void loadMenuEntries(String json) {
    // Without JSON the menu is built from menuType, with the form's database name as the only
    // mapped value; otherwise the JSON defines the entries.
    if (TextUtils.isEmpty(json)) {
      String groupName = FormStore.lookupDbName(groupContext.groupAccess, formGuid);
      menuEntries = menuType.buildItems(groupContext, MenuAction.toMap(groupName, null, null, null, null, null));
    }
    else {
      menuEntries = MenuType.fromJson(groupContext, json);
    }
  }

  /**
   * Fills the back button and two action slots from the menu entries that match the current flags;
   * among several matches of one kind, the last one wins.
   */
  public void updateActionButtons() {
    int any_flags = buildMenuFlags();
    MenuAction backAction = null;
    MenuAction replaceAction = null;
    MenuAction saveAction = null;
    MenuAction menuAction = null;

    if (menuEntries != null) {
      for (MenuType.MenuEntry entry : menuEntries) {
        MenuAction menuAct = entry.getMenuItem();
        if (menuAct.matchesFlags(any_flags)) {
          if (menuAct.isReplaceLike()) {
            replaceAction = menuAct;
          }
          if (menuAct.isSaveLike()) {
            saveAction = menuAct;
          }
          if (menuAct.isBack()) {
            backAction = menuAct;
          }
          else {
            // Any matching entry that is not a back action enables the MENU button, including save
            // and replace entries.
            menuAction = MenuAction.MENU;
          }
        }
      }
    }

    // Read-only forms keep only the back button.
    if (!runView.getCurForm().isEditable()) {
      saveAction = null;
      replaceAction = null;
      menuAction = null;
    }

    ImageButton btnBack = (ImageButton)findViewById(ViewIds.actionBack);
    if (backAction != null) {
      setupActionButton(btnBack, backAction);
    }
    else {
      btnBack.setVisibility(View.GONE);
    }

    ImageButton btn1 = (ImageButton)findViewById(ViewIds.action1);
    ImageButton btn2 = (ImageButton)findViewById(ViewIds.action2);
    ImageButton unused1 = null;

    // Slot priority for action2: save, then replace, then MENU; MENU uses action1 only when
    // action2 is taken. Example: save plus menu gives action2 save and action1 MENU; menu alone
    // gives action2 MENU and hides action1; nothing hides both.
    if (saveAction != null) {
      setupActionButton(btn2, saveAction);
      btn2 = null;
    }

    if (replaceAction != null && btn2 != null) {
      setupActionButton(btn2, replaceAction);
      btn2 = null;
    }

    if (menuAction != null) {
      if (btn2 != null) {
        setupActionButton(btn2, menuAction);
        btn2 = null;
        unused1 = btn1;
      }
      else {
        setupActionButton(btn1, menuAction);
      }
    }
    else {
      unused1 = btn1;
    }

    if (unused1 != null) {
      unused1.setVisibility(View.GONE);
    }
    if (btn2 != null) {
      btn2.setVisibility(View.GONE);
    }
  }

  public void executeCommands(final CommandExecuter executer, final PublishSubject<CommandResult> userObserver, final boolean noErrors){
    // Results come back on the main thread; each one passes through handleResultStatus before
    // reaching the caller's observer, and messages gathered by the executer are shown when the run
    // completes.
    executer.execute(false, noErrors)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<CommandResult>() {
          @Override
          public void onError(Throwable e) {
            SailUtils.logError("SF", e);
            if (userObserver != null) {
              userObserver.onError(e);
            }
          }

          @Override
          public void onCompleted() {
            if (userObserver != null) {
              userObserver.onCompleted();
            }

            List<String> errors = executer.getMessages();
            if (errors != null && errors.size() > 0) {
              new ErrorListDialog(FormRunAct.this, ResourceIds.commandErrors, -1, -1, ResourceIds.cmdErrorsOccured, errors).show();
            }
          }

          @Override
          public void onNext(CommandResult result) {
            handleResultStatus(result);
            if (userObserver != null) {
              userObserver.onNext(result);
            }
          }
        });
  }

  /**
   * Never consumes the result here; it is always kept as pending.
   */
  private boolean consumeResult(int requestCodeTop, int resultCodeTop, Intent dataTop) {
    return false;
  }
}
