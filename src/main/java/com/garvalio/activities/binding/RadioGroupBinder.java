/*
 * Binds a set of radio buttons to a model value that is itself one of those buttons. The checked
 * button is the view value, and isModified() compares buttons by reference.
 */
package com.garvalio.activities.binding;

import android.content.Context;
import android.widget.RadioButton;

public class RadioGroupBinder extends FieldBinder<RadioButton>
{
    private RadioButton[] buttons;

    public RadioGroupBinder(ValueGetter<RadioButton> getter, ValueSetter<RadioButton> setter, ErrorProvider<RadioButton> validator, RadioButton... buttons)
    {
        super(getter, setter, validator);
        // Copying the varargs array keeps later changes to the caller's array from reaching this
        // binder.
        this.buttons = buttons.clone();
    }

    @Override
    protected void updateErrorState(boolean isError) {}

    @Override
    protected RadioButton readFromView()
    {
        for(RadioButton button : buttons)
            if (button.isChecked()) return button;
        // One button must be checked before validate(), isModified() or load() runs.
        throw new IllegalStateException("FieldBinderRadioButtons one needs to be checked");
    }

    @Override
    public boolean isModified() { return readFromView() != readValue(); }

    @Override
    public void display(Context context)
    {
        // The getter must return one of the buttons and never null.
        readValue().setChecked(true);
    }

}
