/*
 * Converts the JSON "link" definitions of form items between three forms: local form names
 * ("formDb"), exportable SyncId references ("formGuid", "this", "SyncId^name") and the names of a
 * target group. Backup and export paths swap formDb values for SyncIds, rewrite column, chart and
 * where keys, and set "isFixedup" to false. The relink paths later resolve those SyncIds back to
 * formDb names through a FormResolver and set "isFixedup" to true, so each object is processed
 * once. Restore paths rename references from a backup form's formDb to an existing form's formDb.
 * The print paths write a readable, indented dump of a link and collect the problems they find in
 * an error list.
 */
package com.garvalio.form.items;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.common.SailUtils;
import com.garvalio.commands.CommandType;
import com.garvalio.database.FormItemsDao;
import com.garvalio.database.FormStore;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.entry.ConnectionType;
import com.garvalio.entry.NativeSQLData;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method is static and keeps no state between calls; most of them change the passed JSON
 * objects in place and then serialize them, so callers should not expect their input objects to
 * stay unchanged.
 */
public class LinkUtils {
    /**
     * Maps a form SyncId to that form's formDb name within a group; the relink paths call it for
     * every "formGuid" other than "this", and an empty result means the form could not be found.
     */
    public interface FormResolver {
        String lookupFormDb(GroupAccess group, String formSyncId);
    }

    /**
     * Result of parseReference: DBNAME is a bare field name, SQLALIAS is "formDb!alias", BACKUP is
     * "SyncId^name", and NONE is an empty or null reference.
     */
    private enum ReferenceKind { DBNAME, BACKUP, SQLALIAS, NONE }

    /**
     * Updates a restored link by replacing references to the backup form
     * with references to the existing form.
     */
    public static String updateLinkForRestore(String linkJson, String groupDbName, String remoteGroupDbName) {
        // An empty or null link gives null, not the input string, so callers must handle null even
        // for a valid empty link.
        if (!TextUtils.isEmpty(linkJson)) {
            try {
                JSONObject jobj = new JSONObject(linkJson);
                // groupDbName is the formDb being replaced and remoteGroupDbName is its
                // replacement; restoreLinkObject returns null if a rewrite step throws.
                return restoreLinkObject(groupDbName, remoteGroupDbName, jobj);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Prepares the commands of each known event in the link's "EVENT_CMDS"
     * object for backup, replacing local form references.
     */
    public static String updateEventCommands(final GroupAccess groupAccess, final String formSyncId, final String linkJson) {
        if (!TextUtils.isEmpty(linkJson)) {
            try {
                JSONObject jobj = new JSONObject(linkJson);
                // Links without an "EVENT_CMDS" object skip every event and fall through to return
                // the original string unchanged.
                JSONObject eventCmds = jobj.optJSONObject("EVENT_CMDS");
                if (eventCmds != null) {
                    // Each event object is handled on its own and catches its own JSON errors, so
                    // one bad event does not stop the other five; event names not in this list are
                    // left untouched.
                    runEventCommand(groupAccess, formSyncId, eventCmds, "ON_SHORTCUT");
                    runEventCommand(groupAccess, formSyncId, eventCmds, "ON_FAVORITE");
                    runEventCommand(groupAccess, formSyncId, eventCmds, "ON_FORM_LOAD");
                    runEventCommand(groupAccess, formSyncId, eventCmds, "ON_CHANGE");
                    runEventCommand(groupAccess, formSyncId, eventCmds, "GOT_FOCUS");
                    runEventCommand(groupAccess, formSyncId, eventCmds, "LOST_FOCUS");
                    // The result is a new serialization of the parsed object, carrying each
                    // rewritten event's "isFixedup" flag set to false.
                    return jobj.toString();
                }
            } catch (JSONException e) {
                // Invalid json, the link is returned unchanged
            }
        }
        // Reached for empty input, for unparseable JSON and for links without event commands; in
        // all three cases the caller gets back exactly what it passed in.
        return linkJson;
    }

    /**
     * Converts the form references in the connections, commands and remote
     * connection of a link so they can be backed up.  Local formDb values
     * are replaced with 'formGuid' values ("this" for the form itself).
     */
    public static String updateLinkForBackup(GroupAccess groupAccess, String formSyncId, String linkJson) {
        // Unlike updateEventCommands, empty or unparseable input gives null rather than the
        // original string.
        if (!TextUtils.isEmpty(linkJson)) {
            try {
                JSONObject jobj = new JSONObject(linkJson);
                return updateLinkObjectForBackup(groupAccess, formSyncId, jobj);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Collects the formDb values of the link's connections whose type
     * references a form.
     *
     * @param link the 'link' object
     * @param formDbs out list of distinct formDb values
     */
    public static void collectFormDbs(JSONObject link, ArrayList<String> formDbs) {
        // A link without a "connection" array makes getJSONArray throw, and the catch leaves
        // formDbs unchanged.
        try {
            JSONArray connections = link.getJSONArray("connection");
            int len = connections.length();
            for (int kk = 0; kk < len; ++kk) {
                JSONObject connection = connections.getJSONObject(kk);
                // optString returns an empty string for a missing key, so connections without a
                // formDb are skipped before their type is read.
                String formDb = connection.optString("formDb");
                if (!TextUtils.isEmpty(formDb)) {
                    // A connection that has a formDb but no "type" throws here, which ends the
                    // whole loop; formDbs added for earlier connections stay in the list.
                    ConnectionType ctype = ConnectionType.fromName(connection.getString("type"), null);
                    // An unknown type name gives null and is skipped; the contains check keeps
                    // formDbs free of duplicates, including any values the caller put there before
                    // the call.
                    if (ctype != null && ctype.hasFormReference() && !formDbs.contains(formDb)) {
                        formDbs.add(formDb);
                    }
                }
            }
        } catch (JSONException e) {
            // Ignore
        }
    }

    /**
     * Converts the link object for backup.
     *
     * @param jobj the 'link' object
     * @param formSyncId SyncId of the form owning the link
     * @return string json for Link object with modified references.
     */
    private static String updateLinkObjectForBackup (GroupAccess groupAccess,
                                                     String formSyncId,
                                                     JSONObject jobj) {
        // Rewrites the three reference-bearing sections in a fixed order; a JSON error in any of
        // them drops the whole result to null, even though earlier sections have already been
        // changed inside jobj.
        if (jobj != null) {
            try {
                JSONArray jsonObjs;
                jsonObjs = jobj.optJSONArray("connection");
                if (jsonObjs != null) {
                    // Each connection's formDb becomes a "formGuid", and it becomes "this" when it
                    // names the form that owns the link.
                    rewriteLocalForms(groupAccess, formSyncId, jsonObjs);
                }
                jsonObjs = jobj.optJSONArray("command");
                if (jsonObjs != null) {
                    // Each known command rewrites its own "values" through
                    // CommandType.updateForBackup; the first malformed command throws and aborts
                    // the conversion.
                    runCommandArray(groupAccess, formSyncId, jsonObjs);
                }
                JSONObject remoteConnection = jobj.optJSONObject("remoteConnection");
                if (remoteConnection != null) {
                    rewriteRemoteConnection(groupAccess, formSyncId, jobj, remoteConnection);
                }
                // Setting the flag to false makes needsFixup true again, so relinkObject will
                // resolve the SyncIds when the link is imported.
                jobj.put("isFixedup", false);
                return jobj.toString();
            } catch (JSONException ee) {
                // The message names updateLinkForBackup because that public method is the entry
                // point that reaches this code.
                Log.d("SF", "updateLinkForBackup error " + ee.getMessage());
            }
        }
        return null;
    }

    /**
     * Shared by updateEventCommands for each of its six event names; a missing event object is a
     * no-op.
     */
    private static void runEventCommand(final GroupAccess groupAccess,
                                        final String formSyncId,
                                        JSONObject eventCmds, String eventName) {
        if (eventCmds != null) {
            try {
                JSONObject cEvents = eventCmds.optJSONObject(eventName);
                if (cEvents != null) {
                    // Commands are optional; an event object without a "command" array is still
                    // marked as needing fixup.
                    JSONArray commandObjs = cEvents.optJSONArray("command");
                    if (commandObjs != null) {
                        runCommandArray(groupAccess, formSyncId, commandObjs);
                    }
                    cEvents.put("isFixedup", false);
                }
            } catch (JSONException jse) {
                // Any JSON error in one event's commands is swallowed, so that event may be left
                // partly rewritten and without the flag change.
                jse.printStackTrace();
                // Ignore everything, this is non-fatal
            }
        }
    }

    /**
     * A missing flag counts as not yet fixed up: {} needs fixup, {"isFixedup":false} needs fixup,
     * {"isFixedup":true} does not, and null never does.
     */
    public static boolean needsFixup(JSONObject jobj) {
        return jobj != null && !jobj.optBoolean("isFixedup", false);
    }

    /**
     * Creates the holder if jobj is null, marks it fixed up and stores jsonObject under key; on a
     * JSON error the caller gets null instead of a partly filled object.
     */
    public static JSONObject withObject(JSONObject jobj, JSONObject jsonObject, String key) {
        try {
            if (jobj == null) {
                jobj = new JSONObject();
            }
            jobj.put("isFixedup", true);
            jobj.put(key, jsonObject);
        }
        catch (JSONException e) {
            jobj = null;
        }
        return jobj;
    }

    /**
     * Same as withObject but stores an array; the "isFixedup" flag is set to true before the value
     * is stored.
     */
    public static JSONObject withArray(JSONObject jobj, JSONArray jsonArray, String key) {
        try {
            if (jobj == null) {
                jobj = new JSONObject();
            }
            jobj.put("isFixedup", true);
            jobj.put(key, jsonArray);
        }
        catch (JSONException e) {
            jobj = null;
        }
        return jobj;
    }

    /**
     * Relinks the object stored under the given key of a link
     * using the remote group's resolver.
     *
     * @param link the object containing the link statements to be fixed
     * @param alias the formDb used for "this" references
     * @param fieldName key of the object to relink
     * @return true if the object was fixed up
     */
    public static boolean relinkNamed(GroupContext remoteGroup,
                                      String alias,
                                      ArrayList<String> messages,
                                      JSONObject link,
                                      String fieldName) {
        // Only the object under fieldName is relinked, not the link itself; a missing or
        // non-object entry gives false without touching anything.
        boolean reLinked = false;
        if (link != null) {
            JSONObject jobj = link.optJSONObject(fieldName);
            if (jobj == null) {
                return false;
            }
            // The group's settings serve as the FormResolver, and alias becomes the formDb that
            // "this" references resolve to.
            boolean changed = relinkObject(remoteGroup.groupAccess, alias, jobj, messages, remoteGroup.settings);
            reLinked = changed;
        }
        return reLinked;
    }

    /**
     * Resolves the references of an object that is not fixed up yet
     * and marks it as fixed up.
     *
     * @param jobj the object containing the link statements to be fixed
     * @param remoteGroup resolves form SyncIds to formDb names
     * @return true if the object was fixed up
     */
    public static boolean relinkObject(
            final GroupAccess groupAccess,
            final String formSyncId,
            final JSONObject jobj,
            final ArrayList<String> messages,
            final FormResolver remoteGroup) {
        // The result reports whether the object was processed, not whether any reference changed:
        // an object needing fixup gives true even when relinkConnections resolved nothing.
        boolean reLinked = false;
        if (needsFixup(jobj)) {
            try {
                relinkConnections(groupAccess, formSyncId, jobj, messages, remoteGroup);
                // relinkConnections catches its own JSON errors, so an exception here can only
                // come from setting the flag; in that case the method returns false.
                jobj.put("isFixedup", true);
                reLinked = true;
            } catch (JSONException e) {
                // Ignore
            }
        }
        return reLinked;
    }

    /**
     * Each element is wrapped in its own try, so a non-object element is logged and skipped while
     * the rest are still processed.
     */
    public static void runCommandsEach(final GroupAccess groupAccess, JSONArray jArray, String destSyncId) {
        int clen = jArray.length();
        for (int kk = 0; kk < clen; ++kk) {
            try {
                JSONObject fmItem = jArray.getJSONObject(kk);
                runCommands(groupAccess, fmItem, destSyncId);
            } catch (JSONException e) {
                e.printStackTrace();
                // Ignore
            }
        }
    }

    /**
     * Restore counterpart of runCommandsEach: destDb is the formDb being replaced and sourceDb
     * replaces it in every element's commands.
     */
    public static void runRemoteCommandsEach(JSONArray jArray, String destDb, String sourceDb) {
        int clen = jArray.length();
        for (int kk = 0; kk < clen; ++kk) {
            try {
                JSONObject fmItem = jArray.getJSONObject(kk);
                runRemoteCommands(fmItem, destDb, sourceDb);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Will run any local commands defined in the 'command' object.
     *
     * @param groupAccess a local group
     * @param jobj the link or any 'command' object
     * @param destSyncId SyncId of the form owning the commands
     */
    public static void runCommands(final GroupAccess groupAccess, JSONObject jobj, String destSyncId) {
        try {
            // getJSONArray throws when there is no "command" key, so an object without commands is
            // logged and left unchanged rather than silently skipped.
            JSONArray arry = jobj.getJSONArray("command");
            if (arry != null) {
                runCommandArray(groupAccess, destSyncId, arry);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Will run any remote commands defined in the 'command' object.
     *
     * @param jobj the link or any 'command' object
     * @param destDb the formDb being replaced
     * @param sourceDb the replacing formDb
     */
    public static void runRemoteCommands(JSONObject jobj, String destDb, String sourceDb) {
        // Same handling as runCommands, but commands are rewritten with updateForRestore, which
        // needs no group access.
        try {
            JSONArray arry = jobj.getJSONArray("command");
            if (arry != null) {
                runRemoteCommandArray(destDb, sourceDb, arry);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs commands as local group updates
     */
    private static void runCommandArray(final GroupAccess groupAccess, String destSyncId, JSONArray jArray) throws JSONException {
        // Unlike the public "Each" helpers, this loop has no per-element catch: the first
        // malformed command throws out and leaves the following commands unconverted.
        int clen = jArray.length();
        for (int kk = 0; kk < clen; ++kk) {
                JSONObject fmItem = jArray.getJSONObject(kk);
                runLocalCommand(groupAccess, destSyncId, fmItem);
        }
    }

    /**
     * Runs commands updating references to another formDb
     */
    private static void runRemoteCommandArray(String destFormDb, String sourceFormDb, JSONArray jArray) throws JSONException {
        // Like runCommandArray, the first malformed command ends the loop with a JSONException.
        int clen = jArray.length();
        for (int kk = 0; kk < clen; ++kk) {
            JSONObject fmItem = jArray.getJSONObject(kk);
            runRemoteCommand(destFormDb, sourceFormDb, fmItem);
        }
    }

    private static void runLocalCommand(final GroupAccess groupAccess, String destSyncId, JSONObject fmItem) throws JSONException {
        // "cmd" is required; a command object without it throws and stops its caller's loop.
        String cmdName = fmItem.getString("cmd");
        // Unknown command names give null and are skipped without reading "values".
        CommandType cmd = CommandType.fromName(cmdName, null);
        if (cmd != null) {
            JSONArray cvals = fmItem.getJSONArray("values");
            // The command type rewrites its own values array in place; destSyncId tells it which
            // form the commands belong to.
            cmd.updateForBackup(groupAccess, cvals, destSyncId);
        }
    }

    private static void runRemoteCommand(String destFormDb, String sourceFormDb, JSONObject fmItem) throws JSONException {
        String cmdName = fmItem.getString("cmd");
        CommandType cmd = CommandType.fromName(cmdName, null);
        if (cmd != null) {
            JSONArray cvals = fmItem.getJSONArray("values");
            // destFormDb is the formDb being replaced and sourceFormDb its replacement; the values
            // array is changed in place.
            cmd.updateForRestore(cvals, destFormDb, sourceFormDb);
        }
    }

    /**
     * Updates objects upon exporting to another group, replacing
     * local references with remote references
     *
     * @param groupAccess the local group
     * @param destSyncId destination form making references to
     * @param fmItem connection objects being fixed for local references only
     * @throws JSONException
     */
    private static void rewriteLocalForms(final GroupAccess groupAccess, String destSyncId, JSONArray fmItem) throws JSONException {
        // Each connection object is rewritten in place; the first non-object element throws and
        // stops the loop.
        int clen = fmItem.length();
        for (int kk = 0; kk < clen; ++kk) {
            JSONObject fmObj = fmItem.getJSONObject(kk);
            rewriteLocalForm(groupAccess, destSyncId, fmObj);
        }
    }

    private static void rewriteRemoteForms(String oldDbName, String newDbName, JSONArray fmItem) throws JSONException {
        int clen = fmItem.length();
        for (int kk = 0; kk < clen; ++kk) {
            JSONObject fmObj = fmItem.getJSONObject(kk);
            rewriteRemoteForm(oldDbName, newDbName, fmObj);
        }
    }

    /**
     * Renames one object's formDb from oldDbName to newDbName; other formDb values are left as
     * they are.
     */
    private static void rewriteRemoteForm(String oldDbName, String newDbName, JSONObject fmItem) throws JSONException {
        String formName = fmItem.optString("formDb");
        // An exact, case-sensitive match is needed: with oldDbName "F12", "F12" is renamed but
        // "f12" is not.
        if (!TextUtils.isEmpty(formName) && formName.equals(oldDbName)) {
            // An empty newDbName removes the formDb key instead of storing an empty name.
            putOrRemove(fmItem, "formDb", newDbName);
        }
    }

    /**
     * Updates object upon exporting to another group, replacing
     * local references with remote references
     *
     * @param groupAccess the local group
     * @param destSyncId destination form making references to
     * @param fmItem connection object being fixed for local references only
     * @throws JSONException
     */
    private static void rewriteLocalForm(final GroupAccess groupAccess, String destSyncId, JSONObject fmItem) throws JSONException {
        // Converts one object from a local formDb to a "formGuid" and removes the formDb in every
        // case.
        String formDb = null;
        // The value read here is the formDb name; it becomes a SyncId only after the lookup below.
        String formSyncId = fmItem.optString("formDb");
        if (!TextUtils.isEmpty(formSyncId)) {
            // A formDb the group store cannot match leaves formDb null, so the object ends up with
            // neither "formDb" nor "formGuid".
            formDb = FormStore.getSyncIdByDbName(groupAccess.sysAccess, formSyncId);
        }
        // destSyncId must not be null. Example: with destSyncId "S1" and {"formDb":"F12"} where
        // F12 looks up to "S1", the result is {"formGuid":"this"}; if it looks up to "S9", the
        // result is {"formGuid":"S9"}.
        if (destSyncId.equals(formDb)) {
            formDb = "this";
        }
        // The formDb is removed before formGuid is written, so the object never carries both
        // references.
        putOrRemove(fmItem, "formDb", null);
        putOrRemove(fmItem, "formGuid", formDb);
    }

    /**
     * Keeps JSON free of empty strings: a null or empty value deletes the key, any other value
     * overwrites it.
     */
    private static void putOrRemove(JSONObject object, String key, String value) throws JSONException {
        if (TextUtils.isEmpty(value)) {
            object.remove(key);
        } else {
            object.put(key, value);
        }
    }

    /**
     * Writes a header and then, for each menu item, its key at two extra spaces and its commands
     * at four; the indent is a count of spaces passed to SailUtils.writeIndentedLine.
     */
    public static void printMenuCommands(Context context, final GroupAccess groupAccess, FileOutputStream os, int indent,
                                         List<String> errors, JSONArray jobj) throws IOException {
        SailUtils.writeIndentedLine(os, indent, "MENU COMMANDS:");
        // Changing the local indent only affects lines written by this call; the caller's value is
        // unchanged.
        indent += 2;
        int glen = jobj.length();
        for (int kk = 0; kk < glen; ++kk) {
            try {
                JSONObject jobj2 = jobj.getJSONObject(kk);
                // A menu item without "menuItem" or "command" throws inside its own try, so it is
                // logged and the remaining items are still printed.
                String menuKey = jobj2.getString("menuItem");
                SailUtils.writeIndentedLine(os, indent, menuKey);
                // An item whose key was already written but whose "command" is missing keeps its
                // key line with no commands under it.
                JSONArray jArray = jobj2.getJSONArray("command");
                if (jArray != null) {
                    printCommands(context, groupAccess, os, indent + 2, errors, jArray);
                }
            } catch (JSONException jse) {
                // JSON errors here are only logged, not added to errors, so a broken menu entry
                // does not show up in the collected problems.
                jse.printStackTrace();
            }
        }

    }

    /**
     * Replaces the form and field references of a single where condition
     * with a "fullName" reference.
     *
     * @param jobj the where condition to be fixed
     * @param formSyncId SyncId of the form the fields are looked up in
     * @param formDb formDb used in the "fullName" reference
     * @return false if the condition already had one of the report titles
     */
    private static boolean fixupColumnObject(final GroupAccess groupAccess,
                                            final Set<String> reportTitles,
                                            final JSONObject jobj,
                                            String formSyncId,
                                            String formDb,
                                            final ArrayList<String> messages,
                                            final FormResolver remoteGroup) {
        // Builds a quoted "fullName" of the form "\"formDb\".dbName" for one where condition and
        // removes its "formGuid" and "DBName" keys along the way.
        String dbName = null;
        if (jobj.has("fullName")) {
            try {
                Object title = jobj.get("fullName");
                // A condition whose "fullName" already matches one of the report titles is left
                // untouched and returns false; this is the only case that returns false.
                if (reportTitles.contains(title)) {
                    return false;
                }
            } catch (JSONException e) {}
        }
        try {
            if (jobj.has("formGuid")) {
                String fieldDbName = jobj.getString("formGuid");
                // "this" keeps the formDb passed by the caller; any other SyncId is resolved
                // through the remote group and replaces it for this condition.
                if (!"this".equals(fieldDbName)) {
                    formDb = remoteGroup.lookupFormDb(groupAccess, fieldDbName);
                }
                // The formGuid is removed whether or not the lookup succeeded.
                jobj.remove("formGuid");
            }
            // A stored "DBName" takes priority over looking up the field by title; it is used as
            // stored, without adding quotes.
            if (jobj.has("DBName")) {
                dbName = jobj.getString("DBName");
                jobj.remove("DBName");
            }
            // Without a DBName the field is found by its title in the form named by formSyncId; a
            // condition without "fieldName" throws here, the catch ends the rewrite early, and the
            // method still returns true.
            if (TextUtils.isEmpty(dbName)) {
                String fName = jobj.getString("fieldName");
                if (!TextUtils.isEmpty(fName)) {
                    dbName = FormItemsDao.lookupDbnameByTitle(groupAccess, formSyncId, fName);
                    if (!TextUtils.isEmpty(dbName)) {
                        // Only the looked-up name is wrapped in double quotes, so a title
                        // resolving to C3 becomes "C3".
                        dbName = '"'+dbName+'"';
                    }
                }
            }
            if (!TextUtils.isEmpty(dbName)) {
                // Example: formDb "F7" and a field resolved to "C3" give the fullName "F7"."C3",
                // with each part in double quotes.
                jobj.put("fullName", '"'+formDb+'"'+"."+dbName);
            } else {
                // With org.json, putting a null value removes the key, so a condition whose field
                // can't be resolved ends up with no fullName at all.
                jobj.put("fullName", null);
            }
        } catch (JSONException e) {
            // Ignore;
        }
        // True tells fixupObjectKeys that the condition was processed, whether or not a field was
        // found.
        return true;
    }

    /**
     * Relinks every link object of the array.
     *
     * @param fmItem array of link objects
     */
    public static boolean relinkArray(final GroupAccess groupAccess,
                                       final JSONArray fmItem,
                                       final ArrayList<String> messages,
                                       final FormResolver remoteGroup,
                                       final String destFormSyncId) {
        // Unlike relinkObject, this neither checks nor sets "isFixedup" on the array elements.
        boolean reLinked = false;
        int clen = fmItem.length();
        for (int kk = 0; kk < clen; ++kk) {
            // Non-object elements give null, which relinkConnections treats as no change;
            // destFormSyncId is passed as the formDb used for "this" references.
            if (relinkConnections(groupAccess, destFormSyncId, fmItem.optJSONObject(kk), messages, remoteGroup)) {
                reLinked = true;
            }
        }
        return reLinked;
    }

    /**
     * Resolves the column keys of a where object and the conditions stored
     * under them.
     *
     * @param groupAccess local group
     * @param reportTitles conditions having one of these "fullName" values are kept as they are
     * @param fmItem where object mapping column references to condition arrays
     * @param formSyncId SyncId of the form the fields are looked up in
     * @param formDb formDb used for resolved references
     * @return the resolved where object, or null if nothing changed
     */
    public static JSONObject fixupObjectKeys(
            final GroupAccess groupAccess,
            final Set<String> reportTitles,
            final JSONObject fmItem,
            final String formSyncId,
            String formDb,
            final ArrayList<String> messages,
            final FormResolver remoteGroup) {
        // Single-element holder: resolveColumnReference reads the key from slot 0 and writes the
        // resolved key, or null, back into the same slot.
        String xxx[] = new String[1];
        boolean reFix = false;
        HashMap<String, Object> fixedUps = new HashMap<>();
        Iterator<String> objKeys = fmItem.keys();
        while (objKeys.hasNext()) {
            String key = objKeys.next();
            xxx[0] = key;
            // Example: the key "this^Amount" with formDb "F7" becomes "F7!Amount"; a
            // "formDb!alias" key is not a resolvable kind and stays as it is.
            if (resolveColumnReference(groupAccess, xxx, formSyncId, formDb, messages, remoteGroup)) {
                reFix = true;
            }
            // An emptied holder means the key could not be resolved; reFix is set so that the
            // rebuilt object leaves the key out.
            if (TextUtils.isEmpty(xxx[0])) {
                reFix = true;
            }
            String title = xxx[0];
            if (!TextUtils.isEmpty(title)) {
                try {
                    // The condition array is stored by reference, so the in-place fixes below show
                    // up in the rebuilt object and also in fmItem itself.
                    JSONArray jArray = fmItem.getJSONArray(key);
                    // Keys are stored in a HashMap, so two keys that resolve to the same title
                    // leave only the array processed last.
                    fixedUps.put(title, jArray);
                    int clen = jArray.length();
                    for (int kk = 0; kk < clen; ++kk) {
                        JSONObject jobj = jArray.getJSONObject(kk);
                        // Any condition not matching a report title sets reFix, so the result is
                        // null only when no key was resolved and every condition kept its report
                        // title.
                        if (fixupColumnObject(groupAccess, reportTitles, jobj, formSyncId, formDb, messages, remoteGroup)) {
                            reFix = true;
                        }
                    }
                } catch (JSONException e) {
                    // Ignore, we wrap the items in a try so we get them all if there are multiple
                }
            }
        }
        // The result is a new object built only from the resolved keys; callers swap it in for the
        // original, whose arrays have already been changed in place.
        if (reFix) {
            JSONObject fixed = new JSONObject();
            // HashMap iteration order is not the original key order, so the rebuilt object may
            // list its keys differently.
            for (Map.Entry<String, Object>kk : fixedUps.entrySet()) {
                try {
                    fixed.put(kk.getKey(), kk.getValue());
                } catch (JSONException e) {
                    // Ignore and try the next one
                }
            }
            return fixed;
        }
        // Null means nothing changed, and callers should keep the original object.
        return null;
    }

    /**
     * Takes a JSON array of references, converts each with convertReference and keeps only those
     * that convert; an empty input or invalid JSON gives null.
     */
    public static String convertReferenceArray(GroupAccess groupAccess, String formTitle, String formSyncId) {
        if (!TextUtils.isEmpty(formTitle)) {
            try {
                JSONArray jarray = new JSONArray();
                JSONArray jobj = new JSONArray(formTitle);
                int jlen = jobj.length();
                for (int jj = 0; jj < jlen; ++jj) {
                    // Elements are converted from their toString form, so numbers or nested values
                    // are treated as bare field names.
                    String reference = convertReference(groupAccess, jobj.get(jj).toString(), formSyncId);
                    if (!TextUtils.isEmpty(reference)) {
                        jarray.put(reference);
                    }
                }
                // If no element converts, the result is the string "[]" rather than null.
                return jarray.toString();
            } catch (JSONException jse) {
                return null;
            }
        }
        return null;
    }

    /**
     * Converts the field and form references in a column list so they are
     * exportable and can be relinked properly.
     *
     * @param columnsJson the column list or an object wrapping it
     * @param formSyncId SyncId of the form owning the columns
     * @return string json for link fixup
     */
    public static String fixupColumns(final GroupAccess groupAccess, String columnsJson, String formSyncId) {
        // Accepts either a bare column array, which is wrapped under "columns", or an object
        // already holding one; an object without "columns" makes getJSONArray throw and gives
        // null.
        JSONObject jobj = LinkUtils.parseJsonOrWrap(columnsJson, "columns");
        if (jobj != null) {
            // The store is released in the finally block on every path once it has been created.
            FormStore remoteFormsDao = new FormStore(groupAccess);
            try {
                JSONArray jsonArray = jobj.getJSONArray("columns");
                // The owning form's title is fetched once and used as formName for every column
                // without a formDb.
                String formTitle = remoteFormsDao.getTitleBySyncId(formSyncId);
                int len = jsonArray.length();
                for (int kk = 0; kk < len; ++kk) {
                    JSONObject columnObj = jsonArray.getJSONObject(kk);
                    // A field name that maps to a title is replaced by "fieldName"; putting null
                    // removes "field", so the exported column refers to the field by title only.
                    if (columnObj.has("field")) {
                        String fieldDbName = columnObj.getString("field");
                        String fieldTitle = FormItemsDao.lookupTitleByDbname(groupAccess, formSyncId, fieldDbName);
                        if (!TextUtils.isEmpty(fieldTitle)) {
                            columnObj.put("fieldName", fieldTitle);
                            columnObj.put("field", null);
                        }
                    }
                    // Declared inside the loop so that each column starts from "this" and one
                    // column's SyncId does not carry over to the next.
                    String formGuid = "this";
                    if (columnObj.has("formDb")) {
                        String formDb = columnObj.getString("formDb");
                        String columnSyncId = remoteFormsDao.getSyncIdByDbName(formDb);
                        String columnFormTitle = remoteFormsDao.getTitleByDbName(formDb);
                        // A formDb the store can't match is left in place as it is, with no
                        // formGuid or formName added.
                        if (!TextUtils.isEmpty(columnSyncId)) {
                            columnObj.put("formDb", null);
                            // Example: with formSyncId "S1", a column naming a form with SyncId
                            // "S1" gets formGuid "this", and one naming a form with SyncId "S9"
                            // gets "S9".
                            if (!columnSyncId.equals(formSyncId)) {
                                formGuid = columnSyncId;
                            }
                            columnObj.put("formGuid", formGuid);
                            columnObj.put("formName", columnFormTitle);
                        }
                    }
                    else {
                        // Columns without a formDb belong to the owning form.
                        columnObj.put("formGuid", "this");
                        columnObj.put("formName", formTitle);
                    }
                }
                // The result is marked as needing fixup so that the relink paths resolve the
                // SyncIds on import.
                jobj.put("isFixedup", false);
                return jobj.toString();
            } catch (JSONException e) {
                return null;
            } finally {
                remoteFormsDao.release();
            }
        }
        return null;
    }

    /**
     * Replaces the references to a form in a column list with the given
     * alias and title.
     */
    public static String replaceFormReference(final GroupAccess axGroup,
                                              String columnsJson,
                                              String formSyncId,
                                              String srcFormTitle,
                                              String srcFormName,
                                              String alias) {
        // Same parsing and field-to-title step as fixupColumns, but form references are renamed to
        // an alias instead of being turned into SyncIds.
        JSONObject jobj = LinkUtils.parseJsonOrWrap(columnsJson, "columns");
        if (jobj != null) {
            FormStore remoteFormsDao = new FormStore(axGroup);
            try {
                JSONArray jsonArray = jobj.getJSONArray("columns");
                int len = jsonArray.length();
                for (int kk = 0; kk < len; ++kk) {
                    JSONObject columnObj = jsonArray.getJSONObject(kk);
                    if (columnObj.has("field")) {
                        String fieldDbName = columnObj.getString("field");
                        String fieldTitle = FormItemsDao.lookupTitleByDbname(axGroup, formSyncId, fieldDbName);
                        if (!TextUtils.isEmpty(fieldTitle)) {
                            columnObj.put("fieldName", fieldTitle);
                            columnObj.put("field", null);
                        }
                    }
                    // Only columns whose formDb exactly equals srcFormName get the alias and
                    // srcFormTitle; other formDb values are kept.
                    if (columnObj.has("formDb")) {
                        String formDbToMatch = columnObj.getString("formDb");
                        if (formDbToMatch.equals(srcFormName)) {
                            columnObj.put("formDb", alias);
                            columnObj.put("formName", srcFormTitle);
                        }
                    }
                }
                // Unlike fixupColumns, the result is marked as already fixed up, so the relink
                // paths skip it.
                jobj.put("isFixedup", true);
                return jobj.toString();
            } catch (JSONException e) {
                return null;
            } finally {
                remoteFormsDao.release();
            }
        }
        return null;
    }

    /**
     * Converts the column references used as chart keys so they are exportable.
     */
    public static String fixupChartKeys(final GroupAccess groupAccess, String chartJson, String formSyncId) {
        // parseWrappedJson gives null for empty or non-object input; an object without "isFixedup"
        // is wrapped under "chart".
        JSONObject jobj = LinkUtils.parseWrappedJson(chartJson, "chart");
        if (jobj != null) {
            try {
                JSONObject jChart = jobj.getJSONObject("chart");
                JSONObject jFixed = new JSONObject();
                Iterator<String> keys = jChart.keys();
                while (keys.hasNext()) {
                    // Example: with formSyncId "S1", the key "F7!Total" where F7 looks up to "S1"
                    // becomes "this^Total"; a bare field name becomes "this^" plus its title.
                    String reference = convertReference(groupAccess, keys.next(), formSyncId);
                    try {
                        // Each key's original value is dropped and the rebuilt chart maps every
                        // kept key to false.
                        jFixed.put(reference, false);
                    } catch (JSONException e) {
                        // Skip references that couldn't be converted
                    }
                }
                jobj.put("chart", jFixed);
                // Marked as needing fixup, so the keys are resolved again when the chart is
                // imported.
                jobj.put("isFixedup", false);
                return jobj.toString();
            } catch (JSONException jse) {
                return null;
            }
        }
        return null;
    }

    /**
     * Replaces sql alias chart keys of the backup form with the alias of the existing form.
     */
    public static String rewriteChartKeys(String chartJson, String backupFormName, String axFormName) {
        // Restore counterpart of fixupChartKeys: only "formDb!alias" keys that name the backup
        // form are re-pointed, and all other keys pass through as they are.
        JSONObject jobj = LinkUtils.parseWrappedJson(chartJson, "chart");
        if (jobj != null) {
            try {
                JSONObject jChart = jobj.getJSONObject("chart");
                JSONObject jFixed = new JSONObject();
                Iterator<String> keys = jChart.keys();
                while (keys.hasNext()) {
                    // mapRemoteReference returns null only for an empty key, and such a key is
                    // dropped.
                    String reference = mapRemoteReference(keys.next(), backupFormName, axFormName);
                    try {
                        jFixed.put(reference, false);
                    } catch (JSONException e) {
                        // Skip references that couldn't be mapped
                    }
                }
                jobj.put("chart", jFixed);
                // Marked as fixed up because the keys already use the existing form's names.
                jobj.put("isFixedup", true);
                return jobj.toString();
            } catch (JSONException jse) {
                return null;
            }
        }
        return null;
    }

    /**
     * Empty input gives null without a lookup; otherwise the result follows convertReference,
     * which is also null for references it can't resolve.
     */
    public static String fixupReference(final GroupAccess groupAccess, String reference, String formSyncId) {
        if (TextUtils.isEmpty(reference)) {
            return null;
        }
        return convertReference(groupAccess, reference, formSyncId);
    }

    /**
     * Converts the column keys and the form references of a where clause
     * so they are exportable.
     */
    public static String mapWhereKeys(final GroupAccess axGroup, String wherejson, String srcSyncId) {
        // Rebuilds the where object key by key, converting each key with convertReference and each
        // condition into a trimmed copy that carries a "formGuid"; any JSON error gives null.
        JSONObject jobj = LinkUtils.parseWrappedJson(wherejson, "where");
        if (jobj != null) {
            try {
                JSONObject jWhere = jobj.getJSONObject("where");
                JSONObject jFixed = new JSONObject();
                Iterator<String> keys = jWhere.keys();
                while (keys.hasNext()) {
                    String fieldDbName = keys.next();
                    // The key is a field reference of the source form; a null result drops the
                    // whole key with its conditions below.
                    String fieldRef = convertReference(axGroup, fieldDbName, srcSyncId);
                    // Each key must map to an array of condition objects; anything else throws and
                    // the method returns null.
                    JSONArray jArray = jWhere.getJSONArray(fieldDbName);
                    JSONArray jArray2 = new JSONArray();
                    int jlen = jArray.length();
                    int jj;
                    for (jj = 0; jj < jlen; ++jj) {
                        JSONObject filter = jArray.getJSONObject(jj);
                        JSONObject w2 = new JSONObject();
                        // Only these four fields are copied and each is required; fullName and any
                        // other fields are left out of the exported condition.
                        w2.put("fieldName", filter.getString("fieldName"));
                        w2.put("operator", filter.getString("operator"));
                        w2.put("value", filter.getString("value"));
                        w2.put("variable", filter.getString("variable"));
                        // Conditions without a fullName are taken to belong to the source form.
                        String form = srcSyncId;
                        if (filter.has("fullName")) {
                            String frm = filter.getString("fullName");
                            String[] frmParts = frm.split("\\.");
                            // Example: fullName "F7"."C3", with each part in double quotes, splits
                            // into two parts; the quotes are stripped from the first to give F7,
                            // which is then looked up to a SyncId.
                            if (frmParts.length == 2) {
                                frm = frmParts[0].substring(1, frmParts[0].length() - 1);
                                frm = FormStore.getSyncIdByDbName(axGroup.sysAccess, frm);
                                form = frm;
                            } else {
                                // A fullName without exactly one dot, including a name containing
                                // extra dots, gives no form and the condition is dropped.
                                form = null;
                            }
                        }
                        // Conditions whose form could not be found are left out of the rebuilt
                        // array.
                        if (!TextUtils.isEmpty(form)) {
                            if (form.equals(srcSyncId)) {
                                form = "this";
                            }
                            // The source form itself is stored as "this" so the where clause can
                            // be attached to a differently named form on import.
                            w2.put("formGuid", form);
                            jArray2.put(w2);
                        }
                    }
                    // A key whose conditions were all dropped is still kept with an empty array,
                    // as long as the key itself converted.
                    if (fieldRef != null) {
                        // Skip references that couldn't be converted
                        jFixed.put(fieldRef, jArray2);
                    }
                }
                jobj.put("where", jFixed);
                // Marked as needing fixup so that the formGuid and key references are resolved on
                // import.
                jobj.put("isFixedup", false);
                return jobj.toString();
            } catch (JSONException jse) {}
        }
        return null;
    }

    /**
     * Updates all sql alias type references in the where clause,
     * changing them to the existing form's alias
     *
     * @param wherejson the where clause to be updated
     * @param backupFormName the backup form being updated
     * @param axFormName this is form's alias
     * @return a completely updated where clause
     */
    public static String rewriteWhereKeys(String wherejson, String backupFormName, String axFormName) {
        // Restore counterpart of mapWhereKeys: keys go through mapRemoteReference and every
        // condition is kept, with fullName re-pointed from the backup form to the existing one.
        JSONObject jobj = LinkUtils.parseWrappedJson(wherejson, "where");
        if (jobj != null) {
            try {
                JSONObject jWhere = jobj.getJSONObject("where");
                JSONObject jFixed = new JSONObject();
                Iterator<String> keys = jWhere.keys();
                while (keys.hasNext()) {
                    String fieldDbName = keys.next();
                    // Bare field names and "SyncId^name" keys come back unchanged; only
                    // "backupFormName!alias" keys change.
                    String fieldRef = mapRemoteReference(fieldDbName, backupFormName, axFormName);
                    JSONArray jArray = jWhere.getJSONArray(fieldDbName);
                    JSONArray jArray2 = new JSONArray();
                    int jlen = jArray.length();
                    int jj;
                    for (jj = 0; jj < jlen; ++jj) {
                        JSONObject filter = jArray.getJSONObject(jj);
                        JSONObject w2 = new JSONObject();
                        w2.put("fieldName", filter.getString("fieldName"));
                        w2.put("operator", filter.getString("operator"));
                        w2.put("value", filter.getString("value"));
                        w2.put("variable", filter.getString("variable"));
                        // Any other fields of a condition are dropped here too; fullName is the
                        // only optional field carried over.
                        if (filter.has("fullName")) {
                            String frm = filter.getString("fullName");
                            String[] frmParts = frm.split("\\.");
                            // Example: with backupFormName "B1" and axFormName "F7", "B1"."C3"
                            // becomes "F7"."C3", each part quoted, and a fullName naming another
                            // form keeps its first part.
                            if (frmParts.length == 2) {
                                // The first part is assumed to be wrapped in one pair of quotes;
                                // the comparison is against the name with them removed.
                                if (frmParts[0].substring(1, frmParts[0].length() - 1).equals(backupFormName)) {
                                    frmParts[0] = "\"" + axFormName + "\"";
                                }
                                w2.put("fullName", frmParts[0] + "." + frmParts[1]);
                            } else {
                                // A fullName that doesn't split into exactly two parts is copied
                                // as is.
                                w2.put("fullName", frm);
                            }
                        }
                        // Unlike mapWhereKeys, no condition is dropped.
                        jArray2.put(w2);
                    }
                    jFixed.put(fieldRef, jArray2);
                }
                jobj.put("where", jFixed);
                // Marked as fixed up because the result already uses the existing form's names.
                jobj.put("isFixedup", true);
                return jobj.toString();
            } catch (JSONException jse) {
            }
        }
        return null;
    }

    /**
     * Converts a column reference into an exportable "SyncId^name" reference
     *
     * @param reference field DBName or formDb!alias reference
     * @param sourceFormSyncId sync id of the related form
     * @return the converted reference, or null if it can't be resolved
     */
    private static String convertReference(final GroupAccess groupAccess, final String reference, String sourceFormSyncId) {
        // Turns a local reference into an exportable one: "formDb!alias" becomes "SyncId^alias" or
        // "this^alias", a bare field name becomes "this^title", and an existing "SyncId^name"
        // passes through.
        String[] segments = new String[2]; // 0: form part, 1: field part
        ReferenceKind refType = parseReference(reference, segments);
        switch (refType) {
            case SQLALIAS: {
                // the part before the '!' is the formDb, it is
                // translated to the form's SyncId
                String srcSyncId = FormStore.getSyncIdByDbName(groupAccess.sysAccess, segments[0]);
                if (!TextUtils.isEmpty(srcSyncId)) {
                    String destFormGuid;
                    // Example: with sourceFormSyncId "S1", "F7!Total" gives "this^Total" when F7
                    // looks up to "S1", "S9^Total" when it looks up to "S9", and null when there
                    // is no match.
                    if (srcSyncId.equals(sourceFormSyncId)) {
                        destFormGuid = "this";
                    } else {
                        destFormGuid = srcSyncId;
                    }
                    return destFormGuid +"^"+ segments[1];
                }
                break;
            }
            case DBNAME: {
                // the DBName is translated to the field title
                String dbAlias = FormItemsDao.lookupTitleByDbname(groupAccess, sourceFormSyncId, reference);
                if (!TextUtils.isEmpty(dbAlias)) {
                    return new StringBuilder().append("this").append("^").append(dbAlias).toString();
                }
                break;
            }
            case BACKUP: {
                // these are already converted
                return reference;
            }
        }
        // Reached for empty references and for unresolved SQLALIAS or DBNAME references; callers
        // treat null as "drop this key".
        return null;
    }

    /**
     * Only a "formDb!alias" whose form part equals backupFormName is rebuilt with
     * NativeSQLData.qualifiedAlias for the existing form; other kinds and forms are returned as
     * they are.
     */
    private static String mapRemoteReference(final String reference, String backupFormName, String axFormName) {
        String[] segments = new String[2]; // 0: form part, 1: field part
        ReferenceKind refType = parseReference(reference, segments);
        switch (refType) {
            case SQLALIAS:
                // the part before the '!' is the formDb of the backup form
                if (segments[0].equals(backupFormName)) {
                    return NativeSQLData.qualifiedAlias(axFormName, segments[1]);
                }
                return reference;
            case DBNAME:
            case BACKUP:
                return reference;
        }
        // Only empty or null references reach this, since every other kind returns inside the
        // switch.
        return null;
    }

    /**
     * Differs from mapRemoteReference: bare field names and "SyncId^name" references give null
     * instead of being returned, so only "formDb!alias" references survive.
     */
    public static String mapAliasReference(final String reference, String backupFormName, String axFormName) {
        String[] segments = new String[2]; // 0: form part, 1: field part
        ReferenceKind refType = parseReference(reference, segments);
        switch (refType) {
            case SQLALIAS:
                // the part before the '!' is the formDb of the backup form
                if (segments[0].equals(backupFormName)) {
                    return NativeSQLData.qualifiedAlias(axFormName, segments[1]);
                }
                return reference;
            case DBNAME:
                // Bare field names fall through to null on purpose, like the unhandled BACKUP and
                // NONE kinds.
                break;
        }
        return null;
    }

    /**
     * An object that already has "isFixedup" is returned as is, so a second call does not wrap it
     * twice; any other object is wrapped under wrapName and marked as needing fixup.
     */
    public static JSONObject parseWrappedJson(String link, String wrapName) {
        if (!TextUtils.isEmpty(link)) {
            try {
                JSONObject jobj = new JSONObject(link);
                if (jobj.has("isFixedup")) {
                    return jobj;
                }
                // The check is only for the flag: an object that already holds wrapName but lacks
                // the flag is still wrapped inside a new object.
                JSONObject jobj2 = new JSONObject();
                jobj2.put(wrapName, jobj);
                jobj2.put("isFixedup", false);
                return jobj2;

            } catch (JSONException jse) {
                // Empty, non-object and array input all give null, unlike parseJsonOrWrap, which
                // accepts arrays.
                return null;
            }
        }
        return null;
    }

    /**
     * Splits at the first '^' or '!', whichever comes first, and fills segments[0] with the form
     * part and segments[1] with the name part; for DBNAME only segments[0] is set.
     */
    private static ReferenceKind parseReference(String fmItem, String[] segments) {
        if (!TextUtils.isEmpty(fmItem)) {
            // indexOf finds the first occurrence only, so later markers of either kind stay inside
            // the name part.
            int gindex = fmItem.indexOf('^');
            int sindex = fmItem.indexOf('!');
            // Example: "C3" has neither marker and is a DBNAME, with the whole string in
            // segments[0].
            if (gindex == -1 && sindex == -1) {
                segments[0] = fmItem;
                return ReferenceKind.DBNAME;
            }
            // Example: "F7!Total" gives SQLALIAS with segments "F7" and "Total".
            if (gindex == -1) {
                // formDb!alias reference
                segments[0] = fmItem.substring(0, sindex);
                segments[1] = fmItem.substring(sindex+1, fmItem.length());
                return ReferenceKind.SQLALIAS;
            } else if (sindex == -1) {
                // SyncId^name reference
                segments[0] = fmItem.substring(0, gindex);
                segments[1] = fmItem.substring(gindex+1, fmItem.length());
                return ReferenceKind.BACKUP;
            } else if (gindex < sindex) {
                // '^' comes first, the name contains a '!'
                segments[0] = fmItem.substring(0, gindex);
                segments[1] = fmItem.substring(gindex+1, fmItem.length());
                return ReferenceKind.BACKUP;
            } else {
                // '!' comes first, the alias contains a '^'
                segments[0] = fmItem.substring(0, sindex);
                segments[1] = fmItem.substring(sindex+1, fmItem.length());
                return ReferenceKind.SQLALIAS;
            }
        }
        // segments is left untouched for NONE, so callers must not read it in that case.
        return ReferenceKind.NONE;
    }

    /**
     * Replaces references to the backup form in a link with references
     * to the existing form.  The link is returned unchanged if it can't be read.
     */
    public static String restoreLinkString(String backupFormName, String axFormName, String link) {
        // Empty input is returned as it is; unparseable JSON is logged and returned unchanged.
        if (!TextUtils.isEmpty(link)) {
            try {
                JSONObject jobj = new JSONObject(link);
                // Once parsing succeeds, a rewrite error makes restoreLinkObject return null, and
                // that null replaces the link.
                link = restoreLinkObject(backupFormName, axFormName, jobj);
            } catch (JSONException jse) {
                jse.printStackTrace();
            }
        }
        return link;
    }

    /**
     * Restore counterpart of updateLinkObjectForBackup, using the same three sections in the same
     * order, but with formDb renaming instead of SyncId conversion.
     */
    private static String restoreLinkObject(String backupFormName, String axFormName, JSONObject jobj) {
        if (jobj != null) {
            try {
                JSONArray jsonObjs;
                jsonObjs = jobj.optJSONArray("connection");
                if (jsonObjs != null) {
                    // Connections whose formDb equals backupFormName are renamed to axFormName;
                    // others are kept.
                    rewriteRemoteForms(backupFormName, axFormName, jsonObjs);
                }
                jsonObjs = jobj.optJSONArray("command");
                if (jsonObjs != null) {
                    // The first malformed command throws, which abandons the rest of the restore
                    // and returns null.
                    runRemoteCommandArray(backupFormName, axFormName, jsonObjs);
                }
                JSONObject remoteConnection = jobj.optJSONObject("remoteConnection");
                if (remoteConnection != null) {
                    // The remote connection's local and remote ends are renamed the same way, and
                    // its report command is rewritten for restore.
                    rewriteRemoteConnectionRestore(backupFormName, axFormName, jobj, remoteConnection);
                }
                // "isFixedup" is not changed here, so the link keeps whatever state it was backed
                // up with.
                return jobj.toString();
            } catch (JSONException ee) {
                Log.d("SF", "updateLinkForBackup error " + ee.getMessage());
            }
        }
        return null;
    }

    /**
     * Empty input prints nothing; invalid JSON adds one error naming the raw string and prints
     * nothing.
     */
    public static void printLink(Context context, final GroupAccess groupAccess, FileOutputStream os, int indent, String linkStr,
                                 List<String> errors)
    throws IOException {
        if (!TextUtils.isEmpty(linkStr)) {
            try {
                JSONObject jobj = new JSONObject(linkStr);
                printLinkObject(context, groupAccess, os, indent, errors, jobj);
            } catch (JSONException jse) {
                errors.add("Failed to read " + linkStr);
            }
        }
    }

    /**
     * Sections print in the order connections, commands, remote connection; a JSON error ends the
     * dump at that point and is added to errors.
     */
    public static void printLinkObject(Context context, final GroupAccess groupAccess, FileOutputStream os, int indent, List<String> errors, JSONObject jobj)
    throws IOException {
        if (jobj != null) {
            try {
                JSONArray jsonObjs;
                jsonObjs = jobj.optJSONArray("connection");
                if (jsonObjs != null) {
                    printConnections(context, groupAccess, os, indent, errors, jsonObjs);
                }
                jsonObjs = jobj.optJSONArray("command");
                if (jsonObjs != null) {
                    printCommands(context, groupAccess, os, indent, errors, jsonObjs);
                }
                JSONObject remoteConnection = jobj.optJSONObject("remoteConnection");
                if (remoteConnection != null) {
                    printRemoteConnection(context, groupAccess, os, indent, errors, jobj, remoteConnection);
                }
            } catch (JSONException ee) {
                // I/O errors are not caught here and reach the caller, unlike JSON errors.
                errors.add("Link error " + ee.getMessage());
            }
        }
    }

    /**
     * Prints the remote connection header and, indented four further spaces, its local end, its
     * remote end and its report command; missing parts are skipped.
     */
    private static void printRemoteConnection(Context context, final GroupAccess groupAccess, FileOutputStream os, int indent, List<String> errors, JSONObject jobj, JSONObject jobj1)
    throws IOException, JSONException {
        SailUtils.writeIndentedLine(os, indent, "TABLE CONNECTIONS");
        // Changing the local indent only affects this call's lines; the caller's indent is
        // unchanged.
        indent += 4;
        JSONObject aFormObj = jobj1.optJSONObject("local");
        if (aFormObj != null) {
            // The phrase replaces the connection type text, giving lines such as "SEARCH WITH
            // Orders Total (F7.C3)  " followed by the field format.
            printConnection(context, groupAccess, os, indent, errors, aFormObj, "SEARCH WITH ");
        }
        aFormObj = jobj1.optJSONObject("remote");
        if (aFormObj != null) {
            printConnection(context, groupAccess, os, indent, errors, aFormObj, "SEARCH TO ");
        }
        aFormObj = jobj1.optJSONObject("remoteReport");
        if (aFormObj != null) {
            // The report entry is a command object and prints through its CommandType; an unknown
            // command name prints nothing.
            printCommand(context, groupAccess, os, indent, errors, aFormObj);
        }
    }

    /**
     * Backup counterpart of rewriteRemoteConnection's restore version: both ends get formGuid
     * references and the report command is rewritten with updateForBackup.
     */
    private static void rewriteRemoteConnection(final GroupAccess groupAccess,
                                                String destSyncId,
                                                JSONObject jobj,
                                                JSONObject jobj1)
    throws JSONException {
        JSONObject jobj2 = jobj1.optJSONObject("local");
        if (jobj2 != null) {
            // Both ends use destSyncId to decide which references become "this".
            rewriteLocalForm(groupAccess, destSyncId, jobj2);
        }
        jobj2 = jobj1.optJSONObject("remote");
        if (jobj2 != null) {
            rewriteLocalForm(groupAccess, destSyncId, jobj2);
        }
        jobj2 = jobj1.optJSONObject("remoteReport");
        if (jobj2 != null) {
            // A report entry without "cmd" or "values" throws and stops the backup conversion in
            // updateLinkObjectForBackup.
            runLocalCommand(groupAccess, destSyncId, jobj2);
        }
    }

    /**
     * Restore counterpart of rewriteRemoteConnection: renames backupFormName to axFormName in both
     * ends and rewrites the report command for restore.
     */
    private static void rewriteRemoteConnectionRestore(String backupFormName, String axFormName, JSONObject jobj, JSONObject jobj1)
    throws JSONException {
        JSONObject jobj2 = jobj1.optJSONObject("local");
        if (jobj2 != null) {
            rewriteRemoteForm(backupFormName, axFormName, jobj2);
        }
        jobj2 = jobj1.optJSONObject("remote");
        if (jobj2 != null) {
            rewriteRemoteForm(backupFormName, axFormName, jobj2);
        }
        jobj2 = jobj1.optJSONObject("remoteReport");
        if (jobj2 != null) {
            runRemoteCommand(backupFormName, axFormName, jobj2);
        }
    }

    /**
     * The first non-object element throws and ends the link dump in printLinkObject.
     */
    private static void printConnections(Context context, final GroupAccess groupAccess, FileOutputStream os, int indent, List<String> errors, JSONArray jarray)
    throws IOException, JSONException {
        int len = jarray.length();
        for (int kk = 0; kk < len; ++kk) {
            JSONObject jobj = jarray.getJSONObject(kk);
            // A null phrase makes printConnection start each line with the connection type's
            // display name.
            printConnection(context, groupAccess, os, indent, errors, jobj, null);
        }
    }

    /**
     * Shared by printLinkObject and printMenuCommands; the first non-object element throws and
     * ends the remaining output of the caller.
     */
    private static void printCommands(Context context, final GroupAccess groupAccess, FileOutputStream os, int indent, List<String> errors, JSONArray jarray)
    throws IOException, JSONException {
        int len = jarray.length();
        for (int kk = 0; kk < len; ++kk) {
            JSONObject jobj = jarray.getJSONObject(kk);
            printCommand(context, groupAccess, os, indent, errors, jobj);
        }
    }

    /**
     * Checks that the referenced form and field exist, writing an error line and adding to errors
     * if not, and prints the connection only when both are found.
     */
    private static void printConnection(Context context,
                                        final GroupAccess groupAccess,
                                        FileOutputStream os,
                                        int indent,
                                        List<String> errors,
                                        JSONObject jobj,
                                        String searchPhrase)
    throws IOException {
        // optString gives an empty string for a missing "type", which then shows up as an unknown
        // type with empty parentheses.
        String action = jobj.optString("type");
        ConnectionType ctype = ConnectionType.fromName(action, null);
        if (ctype == null) {
            // An unknown type is not added to errors; only this marker text in the output shows
            // it.
            action = ">>>>>>>>>>>>>>>>> Connection Type ("+action+") not found.";
        } else {
            action = ctype.getDisplayName(context);
        }
        String formDb = jobj.optString("formDb");
        String title = jobj.optString("formName");
        String dbName = jobj.optString("fieldDbName");
        String fName = jobj.optString("fieldName");
        // The form is looked up by formDb; an empty formDb normally finds no SyncId and is
        // reported as a missing form.
        String formSyncId = FormStore.getSyncIdByDbName(groupAccess.sysAccess, formDb);
        FormItemsDao.FormItem fmItem = null;
        // Example: formName "Orders", fieldName "Total", formDb "F7", fieldDbName "C3" give
        // "Orders Total (F7.C3)".
        String msg = title+" "+fName+" ("+formDb+"."+dbName+")";
        // With a missing form no field lookup is done, so fmItem stays null and only the error
        // lines are written.
        if (TextUtils.isEmpty(formSyncId)) {
            SailUtils.writeIndentedLine(os, indent, ">>>>>>>>>>>>>>>>>> ERROR Form missing "+title);
            errors.add("FORM "+title+" ("+formDb+") is missing.");
        } else {
            // The field is looked up by its DBName within the resolved form.
            fmItem = FormItemsDao.getFormItem(groupAccess, formSyncId, dbName);
            if (fmItem == null) {
                SailUtils.writeIndentedLine(os, indent, ">>>>>>>>>>>>>>>>>> ERROR Field missing "+fName+" ("+dbName+")");
                errors.add("FIELD "+fName+" ("+dbName+") is missing from Form.");
            }
        }
        if (fmItem != null) {
            // Without a phrase the line reads "<type> in <msg>  <format>", with two spaces before
            // the field's format.
            if (TextUtils.isEmpty(searchPhrase)) {
                SailUtils.writeIndentedLine(os, indent, action+" in "+msg + "  " + fmItem.getFormat());
            } else {
                SailUtils.writeIndentedLine(os, indent, searchPhrase+msg + "  " + fmItem.getFormat());
            }
        }
    }

    /**
     * Prints a command
     *
     * @param groupAccess current group
     * @param os dest for writing the line
     * @param indent indent spaces
     * @param errors collects the problems found
     * @param jobj command object
     * @throws IOException
     */
    private static void printCommand(Context context, final GroupAccess groupAccess, FileOutputStream os, int indent, List<String> errors, JSONObject jobj)
    throws IOException, JSONException {
        // "cmd" and "values" are required, and a missing one throws to the caller; unknown command
        // names print nothing.
        String cmdName = jobj.getString("cmd");
        CommandType cmd = CommandType.fromName(cmdName, null);
        if (cmd != null) {
            JSONArray cvals = jobj.getJSONArray("values");
            // Each command type prints its own values and adds its own problems to errors.
            cmd.print(context, groupAccess, os, indent, errors, cvals);
        }
    }

    /**
     * Single point where relink problems are collected; messages must not be null.
     */
    private static void addMessage(ArrayList<String> messages, String msg) {
        messages.add(msg);
    }

    /**
     * A JSON object string is returned as parsed; an array string is wrapped under wrapName and
     * marked as needing fixup; empty input gives null.
     */
    public static JSONObject parseJsonOrWrap(String link, String wrapName) {
        JSONObject dest = null;
        if (!TextUtils.isEmpty(link)) {
            try {
                // Input that is neither an object nor an array leaves an empty object, because the
                // array parse throws before the put.
                dest = new JSONObject(link);
            } catch (JSONException e) {
                // not an object, wrap it as an array
                try {
                    dest = new JSONObject();
                    dest.put(wrapName, new JSONArray(link));
                    dest.put("isFixedup", false);
                } catch (JSONException je) {
                    // the empty object is returned
                }
            }
        }
        return dest;
    }

    /**
     * Replaces the 'formGuid' references in this array of column objects with the
     * resolved 'formDb' reference.  Forms that can't be resolved are reported.
     *
     * @param groupAccess local group
     * @param columnArray the column objects
     * @param remoteFormDb formDb used for "this" references
     * @param messages collects the forms that weren't found
     * @param resolver resolves form SyncIds to formDb names
     */
    public static boolean resolveFormGuids(
            final GroupAccess groupAccess,
            final JSONArray columnArray,
            String remoteFormDb,
            final ArrayList<String> messages,
            final FormResolver resolver) {
        // Rewrites each column's "formGuid" into a "formDb" in place; columns without a formGuid,
        // or that are not objects, are skipped.
        String formDb;
        int len = columnArray.length();
        boolean reFix = false;
        for (int kk = 0; kk < len; ++kk) {
            try {
                JSONObject columnObj = columnArray.getJSONObject(kk);
                if (columnObj.has("formGuid")) {
                    String fieldDbName = columnObj.getString("formGuid");
                    // "this" uses remoteFormDb directly; any other SyncId goes through the
                    // resolver.
                    if (!"this".equals(fieldDbName)) {
                        formDb = resolver.lookupFormDb(groupAccess, fieldDbName);
                    } else {
                        formDb = remoteFormDb;
                    }
                    // Example: {"formGuid":"this"} with remoteFormDb "F7" becomes {"formDb":"F7"}
                    // and sets the result to true.
                    if (!TextUtils.isEmpty(formDb)) {
                        columnObj.put("formDb", formDb);
                        // Putting null removes the key, so a resolved column keeps only its
                        // formDb.
                        columnObj.put("formGuid", null);
                        reFix = true;
                    } else {
                        // Unresolved columns keep their formGuid and are reported by form name, or
                        // as "GUID:" followed by the SyncId when no name was stored.
                        String formName = columnObj.optString("formName");
                        if (TextUtils.isEmpty(formName)) {
                            formName = "GUID:" + fieldDbName;
                        }
                        addMessage(messages, "Remote Form " + formName + " not found");
                    }
                }
            } catch (JSONException e) {}
        }
        return reFix;
    }

    /**
     * Resolves a single column reference into a "formDb!name" reference.
     *
     * @param groupAccess local group
     * @param fmItems holds the column reference, replaced with the result or null if unresolved
     * @param destFormSyncId destination form SyncId
     * @param destFormDb destination formDb
     * @param messages collects the columns that weren't resolved
     * @param resolver resolves form SyncIds to formDb names
     */
    public static boolean resolveColumnReference(final GroupAccess groupAccess,
                                                 final String[] fmItems,
                                                 final String destFormSyncId,
                                                 final String destFormDb,
                                                 final ArrayList<String> messages,
                                                 final FormResolver resolver) {
        // Handles only BACKUP and DBNAME references; a "formDb!alias" reference, or an empty one,
        // returns false and leaves fmItems[0] unchanged.
        String formDbItems[] = new String[2];
        ReferenceKind refKind = parseReference(fmItems[0], formDbItems);
        switch (refKind) {
            case BACKUP: {
                // "this" is the destination form, any other SyncId is looked up
                String formDb = destFormDb;
                // "this" means the destination form itself and needs no lookup.
                if (!"this".equals(formDbItems[0])) {
                    formDb = resolver.lookupFormDb(groupAccess, formDbItems[0]);
                }
                if (!TextUtils.isEmpty(formDb)) {
                    // Example: "this^Total" with destFormDb "F7" becomes "F7!Total"; "S9^Total"
                    // becomes the formDb the resolver returns for S9, followed by "!Total".
                    fmItems[0] = formDb + "!"+formDbItems[1];
                    return true;
                } else {
                    // An unresolved form empties the holder and returns false; callers check for
                    // the empty holder to drop the column.
                    addMessage(messages, "Report column "+formDbItems[1] + ", remote form not found.");
                    fmItems[0] = null;
                    return false;
                }
            }
            case DBNAME: {
                // the DBName of the destination form is translated to its field title
                String columnName = FormItemsDao.lookupTitleByDbname(groupAccess, destFormSyncId, formDbItems[0]);
                if (!TextUtils.isEmpty(columnName)) {
                    // Example: "C3" whose title is "Total" in the destination form becomes
                    // "F7!Total" when destFormDb is "F7".
                    fmItems[0] = destFormDb + "!"+columnName;
                    return true;
                } else {
                    addMessage(messages, "Report column "+formDbItems[0]+" not found.");
                    fmItems[0] = null;
                    return false;
                }
            }
        }
        // Reached for SQLALIAS and NONE, which are left for the caller to keep as they are.
        return false;
    }

    /**
     * Resolves the column references used as keys of the object.
     * Keys that can't be resolved are removed.
     *
     * @param groupAccess local group
     * @param segments single-element holder used while resolving each key
     * @param fmItem object whose keys are column references
     * @param destFormSyncId destination form SyncId
     * @param formDb destination formDb
     * @param messages collects the columns that weren't resolved
     * @param remoteGroup resolves form SyncIds to formDb names
     */
    public static boolean resolveReportObject(
            final GroupAccess groupAccess,
            final String[] segments,
            final JSONObject fmItem,
            final String destFormSyncId,
            final String formDb,
            final ArrayList<String> messages,
            final FormResolver remoteGroup) throws JSONException {

        // Changes are gathered first and applied after the loop, because the keys iterator is
        // still walking fmItem while references are resolved.
        HashMap<String, String> fixedUps = new HashMap<>();
        boolean reFix = false;
        Iterator<String> objKeys = fmItem.keys();
        while (objKeys.hasNext()) {
            String key = objKeys.next();
            segments[0] = key;
            // A resolved key is mapped to its new name; a "formDb!alias" key is not added and
            // stays in fmItem untouched.
            if (resolveColumnReference(groupAccess, segments, destFormSyncId, formDb, messages, remoteGroup)) {
                fixedUps.put(key, segments[0]);
                reFix = true;
            }
            // A key that fails to resolve is mapped to null so that it is removed below.
            if (TextUtils.isEmpty(segments[0])) {
                // Remove the bad field(s)
                fixedUps.put(key, null);
                reFix = true;
            }
        }
        if (reFix) {
            for (Map.Entry<String, String> kk : fixedUps.entrySet()) {
                // Each changed key is removed and, if it was resolved, added again under its new
                // name with the value false; the original values are not kept.
                fmItem.remove(kk.getKey());
                String dbName = kk.getValue();
                if (!TextUtils.isEmpty(dbName)) {
                    // Example: {"this^Total":true} with formDb "F7" becomes {"F7!Total":false}.
                    fmItem.put(dbName, false);
                }
            }
        }
        return reFix;
    }

    /**
     * Resolves the column references of an array.  Columns that can't
     * be resolved are left out.
     *
     * @return the resolved array, or null if nothing changed
     */
    public static JSONArray resolveColumnArray(final GroupAccess groupAccess,
                                               final String[] segments,
                                               final JSONArray columns,
                                               final String destFormSyncId,
                                               final String formDb,
                                               final ArrayList<String> messages,
                                               final FormResolver remoteGroup) {
        // Works on a copy: each element is resolved into a parallel array, and the input array is
        // never changed.
        int len = columns.length();
        // The slot of an element that is not a string stays null, so that element is dropped when
        // the array is rebuilt.
        String[] resolved = new String[len];
        boolean reFix = false;
        for (int kk = 0; kk < len; ++kk) {
            try {
                // The shared holder is reused for every element, so after the call it holds the
                // last element's result.
                segments[0] = columns.getString(kk);
                if (resolveColumnReference(groupAccess, segments, destFormSyncId, formDb, messages, remoteGroup)) {
                    reFix = true;
                }
                if (TextUtils.isEmpty(segments[0])) {
                    reFix = true;
                }
                // Unresolvable-kind elements such as "F7!Total" keep their text and are copied
                // through unchanged.
                resolved[kk] = segments[0];
            } catch (JSONException e) {}
        }
        // The rebuilt array keeps the original order and leaves out only the empty slots.
        if (reFix) {
            JSONArray fixed = new JSONArray();
            for (int kk = 0; kk < len; ++kk) {
                // Example: ["this^Total","bad^X"] with formDb "F7", where the SyncId bad is not
                // found, becomes ["F7!Total"].
                if (!TextUtils.isEmpty(resolved[kk])) {
                    fixed.put(resolved[kk]);
                }
            }
            return fixed;
        }
        return null;
    }

    /**
     * Resolves the 'formGuid' references in the connections, commands and
     * remote connection of a link object.
     *
     * @param formDb formDb used for "this" references
     * @return true if any reference was resolved
     */
    public static boolean relinkConnections(final GroupAccess groupAccess,
                                            final String formDb,
                                            final JSONObject fmItem,
                                            final ArrayList<String> messages,
                                            final FormResolver remoteGroup) {
        // Returns true if any connection, command or remote-connection reference was resolved; the
        // flag "isFixedup" is left to the caller.
        boolean reLinked = false;
        if (fmItem != null) {
            try {
                JSONArray connections = fmItem.optJSONArray("connection");
                if (connections != null) {
                    int len = connections.length();
                    for (int kk = 0; kk < len; ++kk) {
                        JSONObject connection = connections.getJSONObject(kk);
                        // Connections that already have a formDb are left as they are; the others
                        // are resolved from their formGuid.
                        if (resolveFormDb(groupAccess, formDb, connection, remoteGroup)) {
                            reLinked = true;
                        }
                    }
                }
                JSONArray commandObjs = fmItem.optJSONArray("command");
                if (commandObjs != null) {
                    int len = commandObjs.length();
                    for (int kk = 0; kk < len; ++kk) {
                        JSONObject command = commandObjs.getJSONObject(kk);
                        // Each command type relinks its own values and reports whether it changed
                        // anything.
                        if (runCommandCheck(groupAccess, command, messages, remoteGroup, formDb)) {
                            reLinked = true;
                        }
                    }
                }
                JSONObject connection = fmItem.optJSONObject("remoteConnection");
                if (connection != null) {
                    // This is the last section, so returning true here gives the same result as
                    // setting the flag.
                    if (relinkRemoteConnection(groupAccess, formDb, connection, messages, remoteGroup)) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                // A JSON error ends the relink at that point; changes already made stay in the
                // object and are reflected in the result.
                return reLinked;
            }
        }
        return reLinked;
    }

    private static boolean relinkRemoteConnection(final GroupAccess groupAccess,
                                                  final String formDbToMatch,
                                                  final JSONObject connection,
                                                  final ArrayList<String> messages,
                                                  final FormResolver resolver)
    throws JSONException {
        // Resolves the local and remote ends of a remote connection like ordinary connections,
        // then relinks its report command.
        JSONObject formConn = connection.optJSONObject("local");
        boolean reLinked = false;
        if (formConn != null) {
            if (resolveFormDb(groupAccess, formDbToMatch, formConn, resolver)) {
                reLinked = true;
            }
        }
        formConn = connection.optJSONObject("remote");
        if (formConn != null) {
            if (resolveFormDb(groupAccess, formDbToMatch, formConn, resolver)) {
                reLinked = true;
            }
        }
        formConn = connection.optJSONObject("remoteReport");
        if (formConn != null) {
            // The report command is the last step, so returning true here ends nothing early.
            if (runCommandCheck(groupAccess, formConn, messages, resolver, formDbToMatch)) {
                return true;
            }
        }
        return reLinked;
    }

    /**
     * Unknown command names give false; "cmd" and "values" are required and throw when missing.
     */
    private static boolean runCommandCheck(GroupAccess groupAccess, JSONObject fmItem, ArrayList<String> messages, FormResolver groupTables, String formDbToMatch) throws JSONException {
        boolean reLinked;
        String cmdName = fmItem.getString("cmd");
        CommandType cmd = CommandType.fromName(cmdName, null);
        if (cmd != null) {
            JSONArray cvals = fmItem.getJSONArray("values");
            // formDbToMatch is passed on as the formDb that the command type should use for
            // references to the link's own form.
            reLinked = cmd.relink(cvals, groupAccess, messages, groupTables, formDbToMatch);
        } else {
            reLinked = false;
        }
        return reLinked;
    }

    /**
     * Fills in a missing "formDb" from "formGuid" and returns true only when it does; an object
     * that already has a formDb is never changed.
     */
    private static boolean resolveFormDb(final GroupAccess groupAccess, final String thisFormDb, final JSONObject fmItem, final FormResolver groupTables)
    throws JSONException {
        String formDb = fmItem.optString("formDb");
        // A formDb that is already present counts as resolved, so this step can be run again
        // without effect.
        if (TextUtils.isEmpty(formDb)) {
            String formSyncId = fmItem.optString("formGuid");
            // The resolver is asked first even for "this"; a missing formGuid arrives as an empty
            // string.
            formDb = groupTables.lookupFormDb(groupAccess, formSyncId);
            // Example: {"formGuid":"this"} that the resolver can't match becomes {"formDb":"F7"}
            // when thisFormDb is "F7".
            if (TextUtils.isEmpty(formDb) && "this".equals(formSyncId)) {
                formDb = thisFormDb;
            }
            if (!TextUtils.isEmpty(formDb)) {
                fmItem.put("formDb", formDb);
                // Putting null removes the formGuid, so a resolved object carries only its formDb;
                // unresolved objects keep their formGuid for a later attempt.
                fmItem.put("formGuid", null);
                return true;
            }
        }
        return false;
    }

}
