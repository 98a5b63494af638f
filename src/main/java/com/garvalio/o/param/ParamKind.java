/*
 * Groups the command parameters into kinds and routes each per-kind operation to the matching
 * Param subclass's static helper through a switch. The operations build a param from JSON and add
 * it to a CommandGroup, write a text summary to an output file, fill a picker list, relink names,
 * build from an alternate JSON shape, supply default JSON, and apply commands against group access
 * or a rename. Only a few kinds take part in the last several operations; the rest do nothing, or
 * return false, null or an empty object. A new constant needs a case in each switch where it
 * should act.
 */
package com.garvalio.o.param;

import android.content.Context;

import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandParam;
import com.garvalio.data.GroupAccess;
import com.garvalio.form.items.LinkUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public enum ParamKind {
	FORM,
	FIELD,
	STD_REPORT,
	QUERY,
	PDF_REPORT,
	LAYOUT,
	MENU,
	EQUATION,
	GROUP_VAR,
	REPORT_FORMAT,
	PICTURE_CROP,
	PICTURE_ROTATE,
	ASK_DELETE,
	INTENT,
	COMMAND,
	PROCESS,
	SOUND,
	ALERT,
	STRING,
	OVERWRITE_FILE,
	SHOW_KBD,
	SEND_REPORT;

	/**
	 * Unlike Param.fromJson, the kind comes from the receiver rather than from the object's
	 * "type", and STRING gets the parent's CommandParam. A parser's JSONException propagates
	 * before anything is added to group.
	 */
	public void setParamFromJson(final CommandParam parentPType, final CommandGroup group, final JSONObject cmd,
								 final boolean enabled) throws JSONException {
		switch(this) {
			case FORM:
				group.addCommand(FormParam.fromJson(cmd, enabled));
				break;

			case FIELD:
				group.addCommand(FieldParam.fromJson(cmd, enabled));
				break;

			case MENU:
				group.addCommand(MenuParam.fromMenuJson(cmd, enabled));
				break;

			case STD_REPORT:
			case PDF_REPORT:
				group.addCommand(ReportParam.fromJson(cmd, enabled));
				break;

			case QUERY:
				group.addCommand(QueryParam.fromJson(cmd, enabled));
				break;

			case LAYOUT:
				group.addCommand(LayoutParam.fromJson(cmd, enabled));
				break;

			case GROUP_VAR:
				group.addCommand(GroupVarParam.fromJson(cmd, enabled));
				break;

			case EQUATION:
				group.addCommand(EquationParam.fromJson(cmd, enabled));
				break;

			case REPORT_FORMAT:
				group.addCommand(ReportFormatParam.fromJson(cmd, enabled));
				break;

			case PICTURE_CROP:
				group.addCommand(PictureCropParam.fromJson(cmd, enabled));
				break;

			case PICTURE_ROTATE:
				group.addCommand(PictureRotateParam.fromJson(cmd, enabled));
				break;

			case ASK_DELETE:
				group.addCommand(AskDeleteParam.parseJson(cmd, enabled));
				break;

			case INTENT:
				group.addCommand(IntentActionParam.fromJson(cmd, enabled));
				break;

			case COMMAND:
				group.addCommand(CommandsParam.fromJson(cmd, enabled));
				break;

			case PROCESS:
				group.addCommand(ProcessParam.fromJson(cmd, enabled));
				break;

			case SOUND:
				group.addCommand(SoundParam.fromJson(cmd, enabled));
				break;

			case ALERT:
				group.addCommand(AlertParam.parseJson(cmd, enabled));
				break;

			case STRING:
				group.addCommand(StringParam.fromJson(parentPType, cmd, enabled));
				break;

			case OVERWRITE_FILE:
				group.addCommand(OverwriteFileParam.parseOverwrite(cmd, enabled));
				break;

			case SHOW_KBD:
				group.addCommand(ShowKeyboardParam.parseJson(cmd, enabled));
				break;

			case SEND_REPORT:
				group.addCommand(SendReportParam.fromJson(cmd, enabled));
				break;
		}
	}

	/**
	 * Most kinds append to line or flush it to fos through their helper and return null; only FORM
	 * returns its helper's result to the caller. PROCESS has no case, so it leaves line and fos
	 * untouched, and a null cmnd does the same.
	 */
	public String writeParam(final Context context, final GroupAccess fa, final FileOutputStream fos, final int _tabs,
							 final StringBuilder line, final List<String> errors, final JSONObject cmnd, final String pFormDBN) throws IOException {
		if(cmnd != null) {
			// multiple lines to write or modify line
			switch(this) {
				case FORM:
					return FormParam.appendFormInfo(fa, fos, _tabs, line, errors, cmnd);

				case MENU:
					MenuParam.writeMenu(context, fa, fos, _tabs, line, errors, cmnd);
					break;

				case COMMAND:
					CommandsParam.writeCommands(context, fa, fos, _tabs, line, errors, cmnd);
					break;

				case FIELD:
					FieldParam.writeField(fa, fos, _tabs, line, errors, cmnd, pFormDBN);
					break;

				case STD_REPORT:
				case PDF_REPORT:
					ReportParam.appendSummary(fos, _tabs, line, errors, cmnd);
					break;

				case QUERY:
					QueryParam.appendSummary(fos, _tabs, line, errors, cmnd);
					break;

				case LAYOUT:
					LayoutParam.appendLayoutInfo(fos, _tabs, line, errors, cmnd);
					break;

				case GROUP_VAR:
					GroupVarParam.appendGroupVariable(fos, _tabs, line, errors, cmnd);
					break;

				case EQUATION:
					EquationParam.writeEquation(fos, _tabs, line, errors, cmnd);
					break;

				case REPORT_FORMAT:
					ReportFormatParam.appendSummary(fos, _tabs, line, errors, cmnd);
					break;

				case PICTURE_CROP:
					PictureCropParam.appendSummary(fos, _tabs, line, errors, cmnd);
					break;

				case PICTURE_ROTATE:
					PictureRotateParam.appendSummary(fos, _tabs, line, errors, cmnd);
					break;

				case ASK_DELETE:
					AskDeleteParam.appendSummary(fos, _tabs, line, errors, cmnd);
					break;

				case INTENT:
					IntentActionParam.appendIntentAction(fos, _tabs, line, errors, cmnd);
					break;

				case SOUND:
					SoundParam.writeSound(fos, _tabs, line, errors, cmnd);
					break;

				case ALERT:
					AlertParam.appendSummary(fos, _tabs, line, errors, cmnd);
					break;

				case STRING:
					StringParam.writeString(fos, _tabs, line, errors, cmnd);
					break;

				case OVERWRITE_FILE:
					OverwriteFileParam.writeOverwrite(fos, _tabs, line, errors, cmnd);
					break;

				case SHOW_KBD:
					ShowKeyboardParam.appendSummary(fos, _tabs, line, errors, cmnd);
					break;

				case SEND_REPORT:
					SendReportParam.appendSummary(fos, _tabs, line, errors, cmnd);
					break;
			}
		}

		return null;
	}

	/**
	 * All 22 kinds have a case here; STD_REPORT and PDF_REPORT share ReportParam.populateReports.
	 */
	public void addListItems(final ParamContext pc, final Param nParam, final CommandParam type,
							 final Param.ParamListView view) {
		switch(this) {
			case ALERT:
				AlertParam.collectInto(pc, nParam, type, view);
				break;

			case ASK_DELETE:
				AskDeleteParam.collectInto(pc, nParam, type, view);
				break;

			case COMMAND:
				CommandsParam.populateList(pc, nParam, type, view);
				break;

			case EQUATION:
				EquationParam.populateList(pc, nParam, type, view);
				break;

			case FIELD:
				FieldParam.populateList(pc, nParam, type, view);
				break;

			case FORM:
				FormParam.showFormList(pc, nParam, type, view);
				break;

			case INTENT:
				IntentActionParam.loadIntentActions(pc, nParam, type, view);
				break;

			case LAYOUT:
				LayoutParam.loadLayouts(pc, nParam, type, view);
				break;

			case GROUP_VAR:
				GroupVarParam.loadGroupVariables(pc, nParam, type, view);
				break;

			case MENU:
				MenuParam.addMenuItems(pc, nParam, type, view);
				break;

			case OVERWRITE_FILE:
				OverwriteFileParam.addOverwriteItems(pc, nParam, type, view);
				break;

			case PDF_REPORT:
				ReportParam.populateReports(pc, nParam, type, view);
				break;

			case PICTURE_CROP:
				PictureCropParam.populateCropChoices(pc, nParam, type, view);
				break;

			case PICTURE_ROTATE:
				PictureRotateParam.populateRotationChoices(pc, nParam, type, view);
				break;

			case PROCESS:
				ProcessParam.populateProcesses(pc, nParam, type, view);
				break;

			case QUERY:
				QueryParam.populateQueries(pc, nParam, type, view);
				break;

			case REPORT_FORMAT:
				ReportFormatParam.populateFormats(pc, nParam, type, view);
				break;

			case SEND_REPORT:
				SendReportParam.collectInto(pc, nParam, type, view);
				break;

			case SHOW_KBD:
				ShowKeyboardParam.collectInto(pc, nParam, type, view);
				break;

			case SOUND:
				SoundParam.populateList(pc, nParam, type, view);
				break;

			case STD_REPORT:
				ReportParam.populateReports(pc, nParam, type, view);
				break;

			case STRING:
				StringParam.populateList(pc, nParam, type, view);
				break;
		}
	}

	/**
	 * Only COMMAND, MENU and FORM relink names; each returns whether something changed and needs
	 * saving. Every other kind, and a null cmd, gives false.
	 */
	public boolean parseCommand(final GroupAccess la, final JSONObject cmd, final ArrayList<String> dNs,
								final LinkUtils.FormResolver fr, final String dbName) {
		if(cmd != null) {
			switch(this) {
				case COMMAND:
					return CommandsParam.validateCommands(la, cmd, dNs, fr, dbName);

				case MENU:
					return MenuParam.matchMenu(la, cmd, dNs, fr, dbName);

				case FORM:
					return FormParam.resolveFormDbName(la, cmd, dNs, fr, dbName);
			}
		}

		return false;
	}


	/**
	 * Builds a param from the alternate object shape only for MENU, FORM, LAYOUT, QUERY and FIELD.
	 * Every other kind returns null, so callers must expect null.
	 */
	public Param createParam(final CommandParam type, final JSONObject obj) throws JSONException {
		switch(this) {
			case ALERT:
			case ASK_DELETE:
			case EQUATION:
			case GROUP_VAR:
			case INTENT:
			case OVERWRITE_FILE:
			case PICTURE_CROP:
			case PICTURE_ROTATE:
			case PROCESS:
			case REPORT_FORMAT:
			case SOUND:
			case STD_REPORT:
			case STRING:
			case SHOW_KBD:
			case SEND_REPORT:
			case PDF_REPORT:
				return null;

			case MENU:
				return MenuParam.parseMenu(type, obj);

			case FORM:
				return FormParam.fromFormJson(type, obj);

			case LAYOUT:
				return LayoutParam.fromLegacyJson(type, obj);

			case QUERY:
				return QueryParam.fromFilterJson(type, obj);

			case FIELD:
				return FieldParam.fromFormJson(type, obj);

			case COMMAND:
				return null;
		}

		return null;
	}

	/**
	 * QUERY, LAYOUT, ASK_DELETE and SHOW_KBD have their own defaults, and every other kind gets a
	 * new empty JSONObject. enabled is used only by ASK_DELETE.
	 */
	public JSONObject defaultJson(final CommandParam type, final boolean enabled) throws JSONException {
		switch(this) {
			case QUERY:
				return QueryParam.defaultQueryJson();

			case LAYOUT:
				return LayoutParam.defaultJson(type);

			case ASK_DELETE:
				return AskDeleteParam.toJsonFor(enabled);

			case SHOW_KBD:
				return ShowKeyboardParam.toJsonDefault();

			default:
				return new JSONObject();
		}
	}

	/**
	 * Acts only for FORM, MENU and COMMAND with a non-null jo, passing the group access and a
	 * single database name.
	 */
	public void applyCommands(final GroupAccess fa, final JSONObject jo, final String dbName) {
		if(jo != null) {
			switch(this) {
				case FORM:
					FormParam.updateForBackup(fa, jo, dbName);
					break;

				case MENU:
					MenuParam.applyMenuCommands(fa, jo, dbName);
					break;

				case COMMAND:
					CommandsParam.runCommands(fa, jo, dbName);
					break;
			}
		}
	}

	/**
	 * Counterpart of applyCommands without group access. FORM, MENU and COMMAND receive both fName
	 * and backupDbName; other kinds, or a null jo, are ignored.
	 */
	public void putCommands(final JSONObject jo, final String fName, final String backupDbName) {
		if(jo != null) {
			switch(this) {
				case COMMAND:
					CommandsParam.applyCommands(jo, fName, backupDbName);
					break;

				case MENU:
					MenuParam.applyMenuCommandsTo(jo, fName, backupDbName);
					break;

				case FORM:
					FormParam.renameDbName(jo, fName, backupDbName);
					break;
			}
		}
	}


}
