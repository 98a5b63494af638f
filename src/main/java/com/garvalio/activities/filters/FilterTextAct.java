/*
 * Lets the user edit a list of conditions on one form field and hands them back to the caller as a
 * JSON where clause. onCreate reads the field description and any existing clause from the
 * launching intent, turns its active clauses into IfStatement rows in FilterAdapter, and attaches
 * an async lookup to the value box. The user picks an operator from a popup and either types a
 * value or picks a group variable; applyFilter turns that editor state into a new row, and
 * clicking a row moves it back into the editor. Confirming rebuilds the WhereClause from the
 * adapter rows and returns its JSON in the launching intent, clear returns an empty clause, and
 * back cancels.
 */
package com.garvalio.activities.filters;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.SingleLineTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.ViewIds2;
import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.activities.AlertAct;
import com.garvalio.activities.BasePermissionActivity;
import com.garvalio.adapters.AsyncSearch;
import com.garvalio.adapters.LookupFilterAdapter;
import com.garvalio.common.IfStatement;
import com.garvalio.common.IfStatement.ConditionValue;
import com.garvalio.common.IfStatement.Operator;
import com.garvalio.common.IfStatement.VariableType;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.SailUtils;
import com.garvalio.common.WhereClause;
import com.garvalio.data.GroupContext;
import com.garvalio.dialogs2.GroupVariableDialog;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.FormEntry;
import com.garvalio.entry.GroupVarsManager;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.EntryType;
import com.garvalio.forms.views.ScrollingEditText;
import com.garvalio.views.listBox.ListBoxObjectItem;
import com.garvalio.views.popup.BasePopup.PopupCallback;
import com.garvalio.views.popup.BasePopup.ArrowPosition;
import com.garvalio.views.popup.ListPopup;
import com.garvalio.views.popup.MenuPopup;
import com.garvalio.views.popup.Popup;

import java.util.ArrayList;

import kotlin.Unit;

public class FilterTextAct extends BasePermissionActivity {

  private ListView         listView;
  private FilterAdapter    adapter;
  private ScrollingEditText filterValue;

  private String        formName;
  private String formLookup;
  /**
   * Column built from the entry type and the field's database name; it is passed to the lookup
   * adapter that feeds suggestions to the value box.
   */
  private DbFormat filterSource;
  private String fieldDbName;
  private String fullName;
  private String fieldName;
  private String fieldLookup;
  private EntryFormat entryType;

  /**
   * Holds the clause parsed from the caller at start-up; on confirm it is cleared and refilled
   * from the adapter rows, so the adapter, not this object, holds the working state.
   */
  private WhereClause whereBuilder;
  /**
   * Screen rectangle of the operator button. onPickOperator sets it and showOperatorPopup clears
   * it, so a non-null value means a popup is waiting for the keyboard to close.
   */
  private Rect operatorAnchor;
  private GroupContext formContext;

  @Override public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    setContentView( ViewIds2.filter_text );

    Intent intent = getIntent();
    this.formContext = new GroupContext( this, intent );

    TextView owner = (TextView) findViewById( ViewIds.filter_field_name );
    owner.setText( intent.getStringExtra( "com.garvalio.fieldTitle" ) );

    filterValue = (ScrollingEditText) findViewById( ViewIds.filter_value );
    filterValue.setTransformationMethod( SingleLineTransformationMethod.getInstance() );

    fullName = intent.getStringExtra( "com.garvalio.fullname" );
    String formName = intent.getStringExtra( "com.garvalio.form" );
    this.formName   = formName;
    // The lookup form and field names are wrapped in double quotes here and only used as the first
    // two arguments of LookupFilterAdapter.
    this.formLookup = "\"" + intent.getStringExtra( "formLookup" ) + "\"";
    String fieldDbName = intent.getStringExtra( "com.garvalio.fielddb" );
    this.fieldDbName = fieldDbName;
    String tmp_field = "\"" + fieldDbName + "\"";
    fieldLookup = "\"" + intent.getStringExtra( "fieldLookup" ) + "\"";

    fieldName = intent.getStringExtra( "com.garvalio.fieldName" );
    // Enum valueOf throws IllegalArgumentException if the extra does not name an EntryFormat
    // constant, and NullPointerException if the extra is missing, so the activity fails on
    // start-up without it.
    entryType     = EntryFormat.valueOf( intent.getStringExtra( "com.garvalio.entryType" ) );
    filterSource  = entryType.createColumn( null, null, null, fieldDbName, null );

    String filterText = intent.getStringExtra( "com.garvalio.whereclause" );
    // The clause passed in by the caller is parsed against this form and entry type; its active
    // clauses become the initial list rows below.
    whereBuilder = WhereClause.parseOrEmpty( filterText, formName, entryType );

    // The operator lives in the tag of the operator button; setting EQUALS here gives applyFilter
    // an operator to read before the user has opened the popup.
    setOperator( Operator.EQUALS );

    listView = (ListView) findViewById( ViewIds.listview );
    adapter = new FilterAdapter();
    // Rows are added before setAdapter, so the adapter has no observer yet and the additions raise
    // no change events.
    for( IfStatement ifstmt : whereBuilder.getActiveClauses() )
      adapter.addItem( ifstmt );
    listView.setAdapter( adapter );

    // Attaches asynchronous suggestion lookup to the value box, using the quoted lookup names and
    // the column built above.
    filterValue.attachFilter( new AsyncSearch( formContext, 0,
        new LookupFilterAdapter( formLookup, fieldLookup, formContext.groupAccess, filterSource, false ), null ),
        false );

    // Sets the keyboard input type of the value box from the field's entry format.
    entryType.applyInputType( filterValue, true, false );

    PopupViewLayout layoutHolder = (PopupViewLayout) findViewById( ViewIds.popupviewlayout );
    layoutHolder.setOnKeyboardListener( new PopupViewLayout.KeyboardListener() {
      @Override public void onKeyboardVisibilityChanged( boolean keyboardVisible ) {
        // Second half of the deferred operator popup: onPickOperator hides the keyboard and keeps
        // the anchor, and the popup is shown only once the keyboard has actually closed, so it is
        // not placed against a layout that is still resizing.
        if( !keyboardVisible && operatorAnchor != null )
          showOperatorPopup();
      }
    } );
  }

  //--------------------------------------------------------------------------
  // Apply new filter value to ListView Control
  //--------------------------------------------------------------------------
  private void applyFilter() {
    String value = filterValue.getText().toString();
    // An empty box adds no row, but the editor is still reset below.
    if( !TextUtils.isEmpty( value ) ) {
      // The enabled state marks where the text came from: a variable pick disables the box, so a
      // disabled box becomes a GROUP_VAR condition and an enabled one a literal VALUE condition.
      if( filterValue.isEnabled() ) {
        IfStatement newOpt = new IfStatement( (Operator) findViewById( ViewIds.filter_action ).getTag(),
          fieldName, fullName, value, VariableType.VALUE, entryType );
        adapter.addItem( newOpt );
      } else {
        IfStatement newOpt = new IfStatement( (Operator) findViewById( ViewIds.filter_action ).getTag(),
          fieldName, fullName, value, VariableType.GROUP_VAR, entryType );
        adapter.addItem( newOpt );
      }
    }
    // Resets the editor to free text for the next condition; the operator button keeps its current
    // operator.
    filterValue.setEnabled( true );
    filterValue.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
    filterValue.setText( "" );
  }

  private void setOperator( Operator op ) {
    ImageButton action = (ImageButton) findViewById( ViewIds.filter_action );
    // The previous operator is read before the tag is replaced, so the code can tell when the user
    // is leaving a null test.
    Operator old = (Operator) action.getTag();

    action.setImageResource( op.getSymbolResource() );
    action.setTag( op );

    // Null tests take no value, so the box is locked and shows a fixed label instead of user text.
    if( op == Operator.ISNULL ) {
      filterValue.setEnabled( false );
      filterValue.setText( ResourceIds.emptyValue );
      filterValue.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
    } else if( op == Operator.ISNOTNULL ) {
      filterValue.setEnabled( false );
      filterValue.setText( ResourceIds.notEmptyValue );
      filterValue.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
    } else if( old == Operator.ISNULL || old == Operator.ISNOTNULL ) {
      filterValue.setEnabled( true );
      filterValue.setText( "" );
    }
  }

  private void showOperatorPopup() {
    PopupViewLayout layoutHolder = (PopupViewLayout) findViewById( ViewIds.popupviewlayout );

    MenuPopup menuPopup = new MenuPopup( FilterTextAct.this, "Operator", ArrowPosition.TOP, new PopupCallback() {
      @Override public void onSelected( Popup iPopup, int actionId, boolean clicked ) {
        // The popup is dismissed before the choice is applied, whatever item was picked.
        layoutHolder.dismissPopup( iPopup.getPopupId() );

        // These ids must match the ids given to addMenuItem below; an id with no case leaves the
        // operator unchanged.
        switch( actionId ) {

          case 1:
            setOperator( Operator.EQUALS );
            break;
          case 2:
            setOperator( Operator.GREATER );
            break;
          case 3:
            setOperator( Operator.LESS );
            break;
          case 4:
            setOperator( Operator.GREATER_EQUAL );
            break;
          case 5:
            setOperator( Operator.LESS_EQUAL );
            break;
          case 6:
            setOperator( Operator.NOT_EQUAL );
            break;
          case 7:
            setOperator( Operator.ISNOTNULL );
            break;
          case 8:
            setOperator( Operator.ISNULL );
            break;
          case 9:
            setOperator( Operator.MAX );
            break;
          case 10:
            setOperator( Operator.MIN );
            break;
        }
      }
    } );

    menuPopup.addMenuItem( FilterTextAct.this, 1, Operator.EQUALS.getSymbolResource(), ResourceIds.operatorEquals, true );
    menuPopup.addMenuItem( FilterTextAct.this, 2, Operator.GREATER.getSymbolResource(), ResourceIds.operatorGreater, true );
    menuPopup.addMenuItem( FilterTextAct.this, 3, Operator.LESS.getSymbolResource(), ResourceIds.operatorLess, true );
    // Display order differs from id order: MAX (9) and MIN (10) are listed right after LESS, but
    // the ids still select the operators in the switch above.
    menuPopup.addMenuItem( FilterTextAct.this, 9, Operator.MAX.getSymbolResource(), ResourceIds.operatorMax, true );
    menuPopup.addMenuItem( FilterTextAct.this, 10, Operator.MIN.getSymbolResource(), ResourceIds.operatorMin, true );
    menuPopup.addMenuItem( FilterTextAct.this, 4, Operator.GREATER_EQUAL.getSymbolResource(), ResourceIds.operatorGreaterEqual, true );
    menuPopup.addMenuItem( FilterTextAct.this, 5, Operator.LESS_EQUAL.getSymbolResource(), ResourceIds.operatorLessEqual, true );
    menuPopup.addMenuItem( FilterTextAct.this, 6, Operator.NOT_EQUAL.getSymbolResource(), ResourceIds.operatorNotEqual, true );
    menuPopup.addMenuItem( FilterTextAct.this, 7, Operator.ISNOTNULL.getSymbolResource(), ResourceIds.operatorIsNotNull, true );
    menuPopup.addMenuItem( FilterTextAct.this, 8, Operator.ISNULL.getSymbolResource(), ResourceIds.operatorIsNull, true );

    // Requires operatorAnchor to be set; the popup arrow points down from the middle of the
    // operator button's bottom edge.
    layoutHolder.showPopupAt( menuPopup, operatorAnchor.centerX(), operatorAnchor.bottom, true );
    // Cleared so the keyboard listener does not open the popup again the next time the keyboard
    // hides.
    operatorAnchor = null;
  }

  //--------------------------------------------------------------------------
  // Event Handlers
  //--------------------------------------------------------------------------

  public void onAddFilter( View ctl ) {
    // Adds the current editor contents as a row, if any, without leaving the screen.
    applyFilter();
  }

  public void onAddVariable( View ctl )  {
    // Non-null only when the box already shows a variable name, which is then passed to the
    // variable popup.
    String value = getEnteredValue();

    // The callback is a Kotlin lambda, so it must return Unit.INSTANCE; every choice dismisses all
    // open popups first.
    GroupVarsManager.INSTANCE.showPopup( formContext, ctl, true, value, EntryType.TEXT, ( popup,index,isLong ) -> {
      ListBoxObjectItem item = (ListBoxObjectItem) ( (ListPopup) popup ).getItemAt( index );
      PopupViewLayout layout = PopupViewLayout.getPopupLayout( ctl );
      layout.dismissAll();

      switch( item.getState() ) {
        case 0: {  // select existing entry var
          FormEntry entry = (FormEntry) item.getValue();
          // A non-empty result is treated as a message that the variable does not fit a text field
          // and is shown instead of using the variable.
          String formated = entry.formatForGroup( EntryType.TEXT );
          if( !TextUtils.isEmpty( formated ) )
            AlertAct.showMessageText( this, ResourceIds.variableMissMatch, formated );
          else {
            // Shows the variable's name with the variable icon and locks the box, which makes
            // applyFilter store it as GROUP_VAR.
            filterValue.setText( entry.getName() );
            filterValue.setCompoundDrawablesWithIntrinsicBounds( DrawableIds.ic_varaiable_sm, 0, 0, 0 );
            filterValue.setEnabled( false );
          }
          break;
        }
        // Returns the box to free-text entry and drops any chosen variable.
        case 1: {  // empty
          filterValue.setText( "" );
          filterValue.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
          filterValue.setEnabled( true );
          break;
        }
        case 2: {  // new
          // Opens the dialog for creating a new group variable; the box is left unchanged.
          new GroupVariableDialog( formContext, null ).show();
        }
      }
      return Unit.INSTANCE;
    } );
  }

  private String getEnteredValue() {
    // Returns the text only while the box is locked, that is while it shows a variable or a
    // null-test label.
    if( !filterValue.isEnabled() )
      return filterValue.getText().toString();
    return null;
  }

  public void onPickOperator( View ctl )  {
    PopupViewLayout layoutHolder = (PopupViewLayout) findViewById( ViewIds.popupviewlayout );

    operatorAnchor = SailUtils.getScreenRect( ctl );
    // With the keyboard up, only the keyboard is hidden here and the keyboard listener in onCreate
    // opens the popup once it is gone.
    if( layoutHolder.getKeyboardOn() )
      SailUtils.hideKeyboard( findViewById( ViewIds.filter_value ) );
    else
      showOperatorPopup();
  }

  public void onLVItemAdd( View ctl ) {
    // The tag is the condition set on the row's button in getView, so this removes that row.
    IfStatement item = (IfStatement) ctl.getTag();
    adapter.removeItem( item );
  }

  /**
   * Moves a row back into the editor for changes: its operator and value are loaded and the row is
   * removed, so the user must add it again or it is lost on confirm.
   */
  public void onLVItemClick( View ctl ) {
    IfStatement item = (IfStatement) ctl.getTag();
    setOperator( item.getOperator() );
    ConditionValue value = item.getValue();

    switch( value.getVariableType() ) {
      case GROUP_VAR:
        filterValue.setText( value.getValue() );
        filterValue.setCompoundDrawablesWithIntrinsicBounds( DrawableIds.ic_varaiable_sm, 0, 0, 0 );
        filterValue.setEnabled( false );
        break;
      case VALUE:
        filterValue.setText( value.getValue() );
        filterValue.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
        filterValue.setEnabled( true );
        break;
      // For null tests, setOperator above has already locked the box and set its label, so only
      // the icon needs clearing.
      case IS_NULL:
      case IS_NOT_NULL:
        filterValue.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
        break;
    }

    adapter.removeItem( item );
  }

  public void onTitlebarActionClick( View ctl ) {
    // Applies any pending editor value first, so a condition typed but not added is still saved.
    applyFilter();

    int count = adapter.getCount();
    // The clause is rebuilt from the adapter rows in list order, replacing everything parsed at
    // start-up.
    whereBuilder.clear();
    for( int i = 0; i < count; i++ ) {
      IfStatement ifstmt = (IfStatement) adapter.getItem( i );
      whereBuilder.add( ifstmt );
    }

    // The result reuses the launching intent, so the caller gets back its own extras with the
    // where clause replaced.
    Intent intent = getIntent();
    intent.putExtra( "com.garvalio.whereclause", whereBuilder.toJsonString() );
    setResult( RESULT_OK, intent );
    finish();
  }

  public void onTitlebarOnBack( View ctl ) {
    setResult( RESULT_CANCELED );
    finish();
  }

  /**
   * Returns RESULT_OK with an empty clause rather than cancelling, so the caller stores a cleared
   * filter.
   */
  public void onTitlebarOnClear( View ctl ) {
    whereBuilder.clear();
    Intent intent = getIntent();
    intent.putExtra( "com.garvalio.whereclause", whereBuilder.toJsonString() );
    setResult( RESULT_OK, intent );
    finish();
  }

  //--------------------------------------------------------------------------
  // Filter Adapter
  //--------------------------------------------------------------------------
  private class FilterAdapter implements ListAdapter {

    ArrayList<IfStatement> items = new ArrayList<>();
    private DataSetObserver observer;

    @Override public boolean areAllItemsEnabled() {
      return false;
    }

    @Override public boolean isEnabled( int position ) {
      return true;
    }

    public void addItem( IfStatement i ) {
      items.add( i );
      if( observer != null )
        observer.onChanged();
    }

    public void removeItem( IfStatement i ) {
      // ArrayList.remove uses equals and removes only the first matching condition.
      items.remove( i );
      if( observer != null )
        observer.onChanged();
    }

    @Override public int getCount() {
      return items.size();
    }

    @Override public Object getItem( int position ) {
      return items.get( position );
    }

    @Override public long getItemId( int position ) {
      return 0;
    }

    @Override public View getView( int position, View convertView, ViewGroup parent ) {
      View        view;
      ImageButton button = null;
      TextView    text1;

      // Recycles the old row when the ListView offers one; otherwise inflates a new row with no
      // parent.
      if( convertView == null )
        view = getLayoutInflater().inflate( ViewIds2.list_view_item_imagebtn, null );
      else
        view = convertView;

      IfStatement iItem = items.get( position );
      // The row's tag is the condition, which onLVItemClick reads when the row is clicked.
      view.setTag( iItem );

      ImageView action = (ImageView) view.findViewById( ViewIds.list_view_image );
      action.setImageResource( iItem.getOperator().getSymbolResource() );

      text1 = (TextView) view.findViewById( ViewIds.list_view_text1 );
      ConditionValue value = iItem.getValue();
      // The icon is set or cleared in each case because a recycled row may still carry the
      // variable icon from another condition.
      switch( value.getVariableType() ) {
        case GROUP_VAR:
          text1.setText( value.getValue() );
          text1.setCompoundDrawablesWithIntrinsicBounds( DrawableIds.ic_varaiable_sm, 0, 0, 0 );
          break;
        case VALUE:
        case IS_NULL:
        case IS_NOT_NULL:
          text1.setText( value.getValue() );
          text1.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
          break;
      }

      button = (ImageButton) view.findViewById( ViewIds.list_view_button );
      button.setImageResource( DrawableIds.delete_sm );
      // The delete button carries the same condition, which onLVItemAdd reads to remove the row.
      button.setTag( iItem );

      return view;
    }

    @Override public int getItemViewType( int position ) {
      return 0;
    }

    @Override public int getViewTypeCount() {
      return 1;
    }

    @Override public boolean hasStableIds() {
      return true;
    }

    @Override public boolean isEmpty() {
      return items.size() == 0;
    }

    @Override public void registerDataSetObserver( DataSetObserver observer ) {
      // A new registration replaces the stored observer instead of adding a second one.
      this.observer = observer;
    }

    @Override public void unregisterDataSetObserver( DataSetObserver observer ) {
      // Clears the stored observer whatever observer is passed in.
      this.observer = null;
    }
  }

}
