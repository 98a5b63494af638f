/*
 * Binds an EditText to a String model value. Validation failures show the error background, and
 * changes are detected by passing the field text and the model value to SailUtils.isChanged.
 */
package com.garvalio.activities.binding;

import android.content.Context;
import android.widget.EditText;

import com.garvalio.common.SailUtils;

public class TextBinder extends FieldBinder<String>
{
    private EditText editText;

    public TextBinder(EditText editText, ValueGetter<String> getter, ValueSetter<String> setter, ErrorProvider<String> validator)
    {
        super(getter, setter, validator);
        this.editText = editText;
    }

    /**
     * The editable text is turned into a String so it can be compared with the model and written
     * to it.
     */
    @Override
    protected String readFromView() { return editText.getText().toString(); }

    @Override
    protected void updateErrorState(boolean isError)
    {
        if (isError)
            setErrorBackground(editText);
        else
            setNormalBackground(editText);
    }

    @Override
    public boolean isModified()
    {
        return SailUtils.isChanged(readFromView(), readValue());
    }

    @Override
    public void display(Context context)
    {
        // Writes the model text into the field.
        editText.setText(readValue());
    }
}
