/*
 * Edits or creates a form record: its title, display-mode flags, front-page and password options,
 * icon, and three command sets (favorite, shortcut, on-load) held as JSON. onCreate loads these
 * through FormStore when a formGuid extra is given. Each command listener opens ButtonCommandsAct
 * with request code 2, 3 or 4, and onActivityResult stores the returned JSON in the matching field
 * and redraws that list. onTitlebarActionClick merges the stored flags with the current controls,
 * writes the icon and commands into the form's data JSON, updates or inserts the row, and returns
 * the guid as the activity result.
 */
package com.garvalio.activities;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.ScannerView;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.adapters.IconListAdapter;
import com.garvalio.commands.CommandFactory;
import com.garvalio.commands.MenuType;
import com.garvalio.common.AppUtils;
import com.garvalio.common.SailUtils;
import com.garvalio.common.ViewRelayoutUtils;
import com.garvalio.data.FormAccess;
import com.garvalio.data.FormDb;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormStore;
import com.garvalio.dialogs2.IconPickerDialog;
import com.garvalio.dialogs2.YesNoDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class FormNameAct extends BasePermissionActivity {
	private GroupContext session;
	/**
	 * Set only when editing an existing form; the command listeners refuse to open the editor
	 * while it is null, so a new form must be saved before commands can be added.
	 */
	private FormDb       form;
	private String       formGuid;
	private String       iconName;
	/**
	 * The form's data JSON as read in onCreate. Saving writes the icon and commands into it and
	 * stores its whole text in the data column, so a new form starts from an empty object.
	 */
	private JSONObject   formData;
	/**
	 * Each command set is null when absent. A set is replaced only by onActivityResult and reaches
	 * storage only on save.
	 */
	private JSONObject   favoriteCommands;
	private JSONObject   shortcutCommands;
	private JSONObject   onLoadCommands;
	
	/**
	 * Gate shared by all three listeners: no form shows an error, a non-pro user gets the upgrade
	 * message, and otherwise the editor opens with the current JSON text, or null if there is
	 * none. Request code 2 ties the result back to favoriteCommands.
	 */
	private View.OnClickListener favoritesClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (form == null) {
				YesNoDialog alert = new YesNoDialog(FormNameAct.this);
				alert.setTitleRes  (ResourceIds.formCmdError);
				alert.setMessageRes(ResourceIds.needFormForFavoriteCmds);
				alert.hideCancelButton();
				alert.show();
				}
		    else if (!AppUtils.getAppType(FormNameAct.this).isProUser()) {
				YesNoDialog alert = new YesNoDialog(FormNameAct.this);
				alert.setTitleRes(ResourceIds.editCommandsTitle);
				alert.setMarketMessage(ResourceIds.editCommandsMessage, AlertAct.CancelType.GARVALIO_PRO);
				alert.show();
			    }
		    else {
		    	String cmdStr=null;
		    	if (favoriteCommands != null)
		    		cmdStr = favoriteCommands.toString();
		    	Intent intent = ButtonCommandsAct.buildIntent(session, cmdStr, form.getTableName(),
		        		form.getName(), null, MenuType.FORM_RUNTIME.name(),
		        		false, null, false);
		        startActivityForResult(intent,2);
				}
			}
		};
	/**
	 * Same gate as the favorites listener, for on-load commands; request code 4 routes the result
	 * to onLoadCommands.
	 */
	private View.OnClickListener onLoadClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (form == null) {
				YesNoDialog alert = new YesNoDialog(FormNameAct.this);
				alert.setTitleRes  (ResourceIds.formCmdError);
				alert.setMessageRes(ResourceIds.needFormForOnLoadCmds);
				alert.hideCancelButton();
				alert.show();
				}
		    else if (!AppUtils.getAppType(FormNameAct.this).isProUser()) {
				YesNoDialog alert = new YesNoDialog(FormNameAct.this);
				alert.setTitleRes(ResourceIds.editCommandsTitle);
				alert.setMarketMessage(ResourceIds.editCommandsMessage, AlertAct.CancelType.GARVALIO_PRO);
				alert.show();
			    }
		    else {
		    	String cmdStr=null;
		    	if (onLoadCommands != null)
		    		cmdStr = onLoadCommands.toString();
		    	Intent intent = ButtonCommandsAct.buildIntent(session, cmdStr, form.getTableName(),
		        		form.getName(), null, MenuType.FORM_RUNTIME.name(),
		        		false, null, false);
		        startActivityForResult(intent,4);
				}
			}
		};
	/**
	 * Same gate again, for shortcut commands; request code 3 routes the result to
	 * shortcutCommands.
	 */
	private View.OnClickListener shortcutClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if (form == null) {
				YesNoDialog alert = new YesNoDialog(FormNameAct.this);
				alert.setTitleRes  (ResourceIds.formCmdError);
				alert.setMessageRes(ResourceIds.needFormForShortcutCmds);
				alert.hideCancelButton();
				alert.show();
				}
			else if (!AppUtils.getAppType(FormNameAct.this).isProUser()) {
				YesNoDialog alert = new YesNoDialog(FormNameAct.this);
				alert.setTitleRes(ResourceIds.editCommandsTitle);
				alert.setMarketMessage(ResourceIds.editCommandsMessage, AlertAct.CancelType.GARVALIO_PRO);
				alert.show();
			    }
		    else {
		    	String cmdStr=null;
		    	if (shortcutCommands != null)
		    		cmdStr = shortcutCommands.toString();
		    	Intent intent = ButtonCommandsAct.buildIntent(session, cmdStr, form.getTableName(),
		        		form.getName(), null, MenuType.FORM_RUNTIME.name(),
		        		false, null, false);
		        startActivityForResult(intent,3);
				}
			}
		};
	/**
	 * Renders the JSON into the container inside its group and attaches the listener, so tapping
	 * the list reopens its editor. Each refresh method below does the same for its own set.
	 */
	private void refreshFavoritesCommands() {
		CommandFactory.fillCommandView(session, ViewIds.formFavoritesGroup, ViewIds.favoritesCommandsContainer,
        		favoriteCommands, favoritesClickListener);
		}
	private void refreshOnLoadCommands() {
		CommandFactory.fillCommandView(session, ViewIds.onLoadGroup, ViewIds.loadCommandsContainer,
        		onLoadCommands, onLoadClickListener);
		}
	private void refreshShortcutCommands() {
		CommandFactory.fillCommandView(session, ViewIds.shortCutGroup, ViewIds.shortCutCommandsContainer,
        		shortcutCommands, shortcutClickListener);
		}
	/**
	 * Enables the favorites command container only while the launch-commands radio button is
	 * checked, then redraws the favorites.
	 */
	private void updateCommandsVisibility() {
		RadioButton cbNone      = (RadioButton) findViewById(ViewIds.rb_launch_cmds       );
		View        favsVG      = findViewById(ViewIds.formFavoritesGroup   );
		View        favCmdsVG   = favsVG         .findViewById(ViewIds.favoritesCommandsContainer);
		favCmdsVG.setEnabled(cbNone.isChecked());
		refreshFavoritesCommands();
		}
	private boolean hasFavoriteCommands() {
		// True only for a non-null object with at least one key. Saving uses it to refuse
		// launch-commands mode with nothing to launch.
		return ((favoriteCommands != null) && (favoriteCommands.length() > 0));
		}
    public static Intent createIntent(GroupContext session, String formGuid) {
        Intent intent = session.newIntent(FormNameAct.class);
        // A missing or empty formGuid puts onCreate into create mode.
        intent.putExtra("formGuid", formGuid);
        return intent;
        }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled or failed editor leaves every command set unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 2: {
					String s = intent.getStringExtra("garvalio.link");
					// An empty or missing result clears the set to null. Malformed JSON is only
					// logged, and the previous set is kept and redrawn.
					if (!TextUtils.isEmpty(s)) {
						try {
							favoriteCommands = new JSONObject(s);
							}
						catch (JSONException ex) {
							Log.d("SF",ex.getMessage());
	        				}
						}
					else
						favoriteCommands = null;
					refreshFavoritesCommands();
					break;
					}
				case 3: {
					String s = intent.getStringExtra("garvalio.link");
					if (!TextUtils.isEmpty(s)) {
						try {
							shortcutCommands = new JSONObject(s);
							}
						catch (JSONException ex) {
							Log.d("SF",ex.getMessage());
	        				}
						}
					else
						shortcutCommands = null;
					refreshShortcutCommands();
					break;
					}
				case 4: {
					String s = intent.getStringExtra("garvalio.link");
					if (!TextUtils.isEmpty(s)) {
						try {
							onLoadCommands = new JSONObject(s);
							}
						catch (JSONException ex) {
							Log.d("SF",ex.getMessage());
	        				}
						}
					else
						onLoadCommands = null;
					refreshOnLoadCommands();
					break;
					}
				}
			}
		}
	public void onBackClick(View view) {
		// The keyboard is hidden before finishing so it does not stay open over the previous
		// screen.
		SailUtils.hideKeyboard(findViewById(ViewIds.name));
		this.finish();
		}
    @Override
    public void onBackPressed() {
		SailUtils.hideKeyboard(findViewById(ViewIds.name));
    	super.onBackPressed();
    	}

    @Override
    @SuppressLint("WrongViewCast")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.form_name);
        Intent intent = this.getIntent();
        session       = new GroupContext(this, intent);
		formGuid      = intent.getStringExtra("formGuid");
	    CheckBox   frontPageCheckBox = (CheckBox) this.findViewById(ViewIds.cb_frontPage);
        
        // Edit mode: the form row and its data JSON are loaded, and the controls are set from the
        // stored flags.
        if (!TextUtils.isEmpty(formGuid)) {
        	FormAccess formAccess= new FormAccess(session.groupAccess, formGuid);
        	form         = FormStore.openForm(session.groupAccess, formGuid);
    		String name  = form.getName();
    		formData     = FormStore.getDataJson(formAccess);
        	
            ((EditText) this.findViewById(ViewIds.name )).setText(name);
            ((TextView) this.findViewById(ViewIds.title)).setText("Edit Form");

            int flags = form.getFlags();
            boolean flag = FormStore.hasFrontPageFlag(flags);
        	frontPageCheckBox.setChecked(flag);
            // When front page is off, the favorites group is collapsed by setting its height to 0
            // in the layout params it already has.
            if (!flag) {
            	View favoritesVG = findViewById(ViewIds.favoritesGroup);
            	ViewGroup.LayoutParams lp = favoritesVG.getLayoutParams();
            	lp.height = 0;
               	}
	        
	        boolean showFormFlag = FormStore.hasShowFormFlag(flags);
	        boolean navCmdsFlag = FormStore.hasLaunchCmdsFlag(flags);
	        // Show-form takes priority when both mode flags are set, and list mode is the fallback
	        // when neither is set. For example, with only the launch-commands bit set, the
	        // launch-commands radio button is checked.
	        if (showFormFlag) {
	            RadioButton cb = (RadioButton) this.findViewById(ViewIds.rb_show_form       );
	            cb.setChecked(true);
	        }
	        else if (navCmdsFlag) {
	            RadioButton cb = (RadioButton) this.findViewById(ViewIds.rb_launch_cmds       );
	            cb.setChecked(true);
	        	}
	        else {
	            RadioButton cb = (RadioButton) this.findViewById(ViewIds.rb_show_list       );
	            cb.setChecked(true);
	        	}
	        
	        ((CheckBox) this.findViewById(ViewIds.cb_shortCutPW)).setChecked(FormStore.hasShortcutPwFlag(flags));
	        ((CheckBox) this.findViewById(ViewIds.cb_favoritePW )).setChecked(FormStore.hasFavoritePwFlag (flags));

	        iconName = FormStore.readIconRes(formData);
        	// The commands sit under EVENT_CMDS with one key per set; a missing key leaves that
        	// field null.
        	JSONObject json = formData.optJSONObject("EVENT_CMDS");
        	if (json != null) {
        		favoriteCommands = json.optJSONObject("ON_FAVORITE"  );
        		shortcutCommands = json.optJSONObject("ON_SHORTCUT"  );
        		onLoadCommands   = json.optJSONObject("ON_FORM_LOAD" );
        		}
        	}
        else {
            // New forms default to list mode with the favorites group collapsed.
            RadioButton cb = (RadioButton) this.findViewById(ViewIds.rb_show_list       );
            cb.setChecked(true);

        	View favoritesVG = findViewById(ViewIds.favoritesGroup);
        	ViewGroup.LayoutParams lp = favoritesVG.getLayoutParams();
        	lp.height = 0;
        	}

        updateCommandsVisibility();
        refreshFavoritesCommands();
        refreshShortcutCommands();
        refreshOnLoadCommands();

        frontPageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	// Toggling the front-page box re-lays out the favorites group within mainLayout,
            	// using the measured variant when the box becomes checked.
            	if (isChecked)
            		ViewRelayoutUtils.scheduleRelayoutMeasured(findViewById(ViewIds.favoritesGroup), findViewById(ViewIds.mainLayout));
            	else
            		ViewRelayoutUtils.scheduleRelayout(findViewById(ViewIds.favoritesGroup), findViewById(ViewIds.mainLayout));
            	}
            });
        
        // Same lookup as for groups, but the fallback here is the single-form drawable.
        int iconRes = IconListAdapter.findIconResource(iconName);
        final ImageView iconView = (ImageView) this.findViewById(ViewIds.iconButton);
        if (iconRes == -1) {
            iconView.setImageResource(DrawableIds.ic_form);
        	}
        else {
            iconView.setImageResource(iconRes);
        	}
		this.findViewById(ViewIds.iconGroup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new IconPickerDialog(FormNameAct.this, new IconPickerDialog.IconSelectListener() {
					@Override
					public void onIconSelected(boolean selected, String objId, int objResId) {
						if (selected) {
							iconName = objId;
							iconView.setImageResource(objResId);
							}
					}
				}).show();
			}
		});
    	}

    /**
     * All three mode radio handlers only re-evaluate whether the favorites container is enabled.
     */
    public void onLaunchCmds(View view) {
        updateCommandsVisibility();
    	}
    public void onShowForm(View view) {
        updateCommandsVisibility();
    	}
    public void onShowList(View view) {
        updateCommandsVisibility();
    	}
    public void onTitlebarActionClick(View view) {
    	EditText nameField = (EditText) this.findViewById(ViewIds.name);
		SailUtils.hideKeyboard(nameField);
		
    	String name = nameField.getText().toString().trim();
    	if (TextUtils.isEmpty(name)) {
    	    ((ScannerView) getApplication()).showToast(ResourceIds.ErrorNeedFormName, Toast.LENGTH_SHORT);
    		return;
    		}
    	// Launch-commands mode is rejected unless at least one favorite command exists.
    	if (((RadioButton) this.findViewById(ViewIds.rb_launch_cmds)).isChecked() && !hasFavoriteCommands()) {
    	    ((ScannerView) getApplication()).showToast(ResourceIds.ErrorNeedCommands, Toast.LENGTH_LONG);
    		return;
    		}

    	FormStore formStore = new FormStore(session.groupAccess);
    	// Combine the stored flags with the current option settings
        int flags = formStore.getFlagsBySyncId(formGuid);
        if (AppUtils.getAppType(this).isProUser()) {
            flags = FormStore.withProForm(true, flags);
        	}
        flags = FormStore.withFrontPage(((CheckBox)               this.findViewById(ViewIds.cb_frontPage)).isChecked(), flags);

        // Each mode bit is written from its own radio button, so list mode is stored as both bits
        // cleared.
        flags = FormStore.withShowForm(((RadioButton) this        .findViewById(ViewIds.rb_show_form          )).isChecked(), flags);
        flags = FormStore.withLaunchCmds(((RadioButton) this        .findViewById(ViewIds.rb_launch_cmds          )).isChecked(), flags);
        flags = FormStore.withShortcutPw(((CheckBox   ) this        .findViewById(ViewIds.cb_shortCutPW         )).isChecked(), flags);
        flags = FormStore.withFavoritePw((((CheckBox   ) this        .findViewById(ViewIds.cb_favoritePW)).isChecked()), flags);

        ContentValues values = new ContentValues();
        values.put("title"  , name);
        values.put("groupid", session.getGroupName());
        values.put("flags"  , flags);
        // Create mode never loaded data JSON, so an empty object is made to receive the icon and
        // commands.
        if (formData == null) {
        	formData = new JSONObject();
        	}
        FormStore.setIconRes           (formData, iconName);
        FormStore.setFavoriteCommand       (formData, favoriteCommands);
		FormStore.setShortcutCommand   (formData, shortcutCommands);
		FormStore.setFormLoadCommand (formData, onLoadCommands  );        


        values.put("data"  , formData.toString());
        if (!TextUtils.isEmpty(formGuid)) {
        	formStore.updateBySyncId(formGuid,values);
        	}
        else{
	        // Insert returns the new guid, which is kept for the result below.
	        formGuid = formStore.insertFormNewId(values, name, session.getGroupName());
        	}
        formStore.close();

		Intent intent = this.getIntent();
		// The guid is put on the launching intent and returned as the result, so the caller also
		// learns the id of a newly created form.
		intent.putExtra("formGuid",     formGuid);
        setResult   (RESULT_OK,intent);
        this.finish();
    	}
    }
