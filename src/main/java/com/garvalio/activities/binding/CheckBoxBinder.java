/*
 * Binds a CheckBox to a Boolean model value: display() copies the model into the box, load()
 * copies the box back, and validation leaves the box's look unchanged.
 */
package com.garvalio.activities.binding;

import android.content.Context;
import android.widget.CheckBox;

public class CheckBoxBinder extends FieldBinder<Boolean>
{
    private CheckBox checkBox;

    public CheckBoxBinder(CheckBox checkBox, ValueGetter<Boolean> getter, ValueSetter<Boolean> setter, ErrorProvider<Boolean> validator)
    {
        super(getter, setter, validator);
        this.checkBox = checkBox;
    }

    @Override
    protected void updateErrorState(boolean isError) { }

    @Override
    protected Boolean readFromView() { return checkBox.isChecked(); }

    @Override
    public boolean isModified()
    {
        return readFromView() != readValue();
    }

    @Override
    public void display(Context context)
    {
        // The getter must not return null, because the Boolean is unboxed for setChecked.
        checkBox.setChecked(readValue());
    }
}
