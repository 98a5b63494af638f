/*
 * Groups the field binders of one screen section and runs validation, change checks, display and
 * commit over them in the order they were added. Subclasses create their binders in their
 * constructors with addBinder(). The static helpers validate every page into one shared error list
 * and show any errors in a dialog. They commit the pages only when there are none, so a failure on
 * any page keeps every page from writing to the model.
 */
package com.garvalio.activities.binding;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.garvalio.ResourceIds;
import com.garvalio.data.GroupContext;
import com.garvalio.dialogs2.ErrorListDialog;

import java.util.ArrayList;
import java.util.List;

public abstract class Page
{
    private final View rootView;
    private final GroupContext host;
    private List<FieldBinder> binders = new ArrayList<>();

    public Page(GroupContext host, View rootView)
    {
        this.host = host;
        this.rootView = rootView;
    }

    public View findView(int id) { return rootView.findViewById(id); }

    protected void addBinder(FieldBinder binder) { binders.add(binder); }

    public List<String> validate(List<String> errors)
    {
        // The same list is passed through every binder not marked invalid. It stays null when no binder fails.
        for(FieldBinder binder : binders)
            if (binder.isValid()) errors = binder.validate(errors);
        return errors;
    }

    /**
     * Returns true as soon as one binder still marked valid reports a change; later binders are
     * not checked.
     */
    public boolean hasUnsavedChanges()
    {
        for(FieldBinder binder : binders)
            if (binder.isValid() && binder.isModified())
            {
                binder.isModified();
                return true;
            }
        return false;
    }

    public void display(Context context)
    {
        for(FieldBinder binder : binders)
            binder.display(context);
    }

    public void commit()
    {
        // Binders marked invalid, such as hidden sections, keep the model as it is.
        for(FieldBinder binder : binders)
            if (binder.isValid()) binder.load();
    }

    public abstract void onShow();
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Returns true when at least one error was found and the dialog was shown.
     */
    public static boolean collectErrors(Context theActivity, Page[] pages)
    {
        List<String> errors = null;
        for(Page page : pages)
            errors = page.validate(errors);

        if (errors != null)
        {
            new ErrorListDialog(theActivity, ResourceIds.error, -1, -1, ResourceIds.followingErrors, errors).show();
            return true;
        }
        return false;
    }

    /**
     * Returns true only when validation passed and every page was committed.
     */
    public static boolean commitIfValid(Context theActivity, Page[] pages)
    {
        if (!collectErrors(theActivity, pages))
        {
            for (Page page : pages)
                page.commit();
            return true;
        }
        return false;
    }

    /**
     * The resources come from the host's context.
     */
    protected Resources getResources() { return host.context.getResources(); }
    protected GroupContext getHost() { return host; }
}
