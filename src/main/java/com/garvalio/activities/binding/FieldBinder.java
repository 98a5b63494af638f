/*
 * Links one view to one model value. A getter and a setter reach the model, and subclasses read
 * the view and show the error look. display() pushes the model into the view, validate() checks
 * the view value and marks the view, isModified() compares the view with the model, and load()
 * writes the view value into the model. Page makes these calls for each binder it holds.
 */
package com.garvalio.activities.binding;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.garvalio.DrawableIds;

import java.util.ArrayList;
import java.util.List;

public abstract class FieldBinder<T>
{
    private ValueGetter<T> getter;
    private ValueSetter<T> setter;
    /**
     * May be null, in which case validate() does nothing and reports no error.
     */
    private ErrorProvider<T> validator;
    /**
     * validate() never reads this flag. Page.hasUnsavedChanges() and Page.commit() use it to skip
     * binders.
     */
    private boolean valid = true;
    /**
     * Package-private, so binders can only be created by subclasses in this package.
     */
    FieldBinder(ValueGetter<T> getter, ValueSetter<T> setter, ErrorProvider<T> validator)
    {
        this.getter = getter;
        this.setter = setter;
        this.validator = validator;
    }

    public static void setErrorBackground(View v) { v.setBackgroundResource(DrawableIds.form_item_error_states); }
    public static void setNormalBackground(View v) { v.setBackgroundResource(DrawableIds.form_item_states); }

    /**
     * Returns the list it was given, or a new one when this binder adds the first error, so a null
     * result means no error so far. Example: with errors null and a failing validator, a new list
     * of size 1 holding the message comes back.
     */
    public final List<String> validate(List<String> errors)
    {
        if (validator != null)
        {
            T value = readFromView();
            String error = validator.toErrorMessage(value);
            // A null or empty message counts as passing and resets the view to its normal look.
            if (!TextUtils.isEmpty(error))
            {
                updateErrorState(true);
                if (errors == null) errors = new ArrayList<>(1);
                errors.add(error);
            }
            else
                updateErrorState(false);
        }
        return errors;
    }

    protected T readValue() { return getter.getValue(); }

    public boolean isValid() { return valid; }

    /**
     * Copies the current view value into the model through the setter. It is only called from
     * Page.commit().
     */
    public void load()
    {
        writeValue(readFromView());
    }

    public void setValid(boolean valid) { this.valid = valid; }

    protected void writeValue(T value) { setter.setValue(value); }

    @Override
    public String toString() { return "FieldBinder{" + "GetValue=" + getter.getValue() + '}'; }

    protected abstract void updateErrorState(boolean isError);
    protected abstract T readFromView();
    public abstract boolean isModified();
    public abstract void display(Context context);


    @FunctionalInterface
    public interface ValueGetter<T>
    {
        public T getValue();
    }

    @FunctionalInterface
    public interface ValueSetter<T>
    {
        public void setValue(T value);
    }

    @FunctionalInterface
    public interface ErrorProvider<T>
    {
        public String toErrorMessage(T value);
    }
}
