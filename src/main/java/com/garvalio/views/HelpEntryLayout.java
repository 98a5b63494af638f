/*
 * Builds the help row from the list_help_entry layout: an HTML help text above a text field with
 * an add button, and gives its owner access to the field. The constructor runs initViews once.
 * initViews connects the caller's click listener to the button, sets up the field, and renders the
 * help string resource with FormRenderer's image getter so that embedded images appear. After that
 * the owner reads the trimmed input, replaces it, enables or disables the field and button
 * together, and shows or hides the soft keyboard through SailUtils.
 */
package com.garvalio.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalio.R;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;

/**
 * This provides a layout for help (renders HTML with images) and an input field with an add button
 */
@SuppressLint("ViewConstructor")
public class HelpEntryLayout extends LinearLayout
   {
      /**
       * Set only in initViews, and every public method uses it without a check, so the layout must
       * be built through the constructor.
       */
      private EditText editText;

      public HelpEntryLayout(Context context,
                             String     initialValue,
                             int        hint,
                             int        zHelp,
                             View.OnClickListener onClickListener)
         {
            super(context);

            initViews(context, initialValue, hint, zHelp, onClickListener);
         }

       private void initViews(Context context,
                              String         initialValue,
                              int            textInputHint,
                              int            zHtmlHelp,
                              View.OnClickListener onClickListener)
          {
             inflate(context, R.layout.list_help_entry, this);
             // Lets the layout itself take focus, including in touch mode.
             setFocusable(true);
             setFocusableInTouchMode(true);
             ((ImageButton)findViewById(R.id.add_button)).setOnClickListener(onClickListener);
             editText =  (EditText)findViewById(R.id.filter_value);
             editText.setHint(textInputHint);
             editText.setImeOptions(EditorInfo.IME_ACTION_DONE);     // insist on DONE button, not ENTER
             editText.setText(initialValue);
             // zHtmlHelp is a string resource id. No tag handler is passed, so Html deals with
             // unknown tags in its default way.
             String html = context.getString(zHtmlHelp);
             Spanned spanned = Html.fromHtml(html, FormRenderer.getInstance().getImageGetter(), null);
             ((TextView)findViewById(R.id.help)).setText(spanned);
          }

      /** Compel the IME soft keyboard to come visible */
      public void showKeyboard()
         {
            SailUtils.focusAndShowKeyboard(editText);
         }

      public void hideKeyboard()
         {
            SailUtils.hideKeyboard(editText);
         }

      public String getEditTextValue()
         {
            // Trimmed, so an input of only spaces gives an empty string.
            return editText.getText().toString().trim();
         }

      /** Enables or disables both the input field and the add button */
      public void setEditEnabled(boolean enable)
         {
            editText.setEnabled(enable);
            findViewById(R.id.add_button).setEnabled(enable);
         }

       public void setText(String text)
       {
           editText.setText(text);
       }
   }
