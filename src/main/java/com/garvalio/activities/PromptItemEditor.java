/*
 * Edits a static layout element such as a label, paragraph, box, line or image. The element type
 * chosen in the format list drives setFormat, which shows the controls that type uses. Images are
 * picked through the system content picker, cropped by SizePictureAct and previewed from the crop
 * file. applyName writes the format, text colour, prompt text and image link into the result
 * intent. hasUnsavedChanges compares each of these against the values read from the launching
 * intent.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.common.CameraFrameDrawable;
import com.garvalio.common.HelpTextView;
import com.garvalio.common.ImageUtils;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.dialogs2.YesNoDialog;
import com.garvalio.form.element.ElementType;
import com.garvalio.layout.property.LayoutValueKey;
import com.garvalio.views.ColorButton;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListBoxObjectItem;
import com.garvalio.views.tabView.TabView;
import com.garvalio.views.tabView.TabViewPage;

import java.util.ArrayList;
import java.util.List;

public class PromptItemEditor extends BaseItemActivity
{
    private static final int RGB_BLUE = Color.rgb(4, 27, 188);
    private static final int RGB_GREEN = Color.rgb(9, 132, 38);
    private static final int RGB_YELLOW = Color.rgb(225, 222, 9);
    private static final int RGB_PURPLE = Color.rgb(183, 26, 206);

    /**
     * onActivityResult tells the picker result from the crop result by these two codes.
     */
    private static final int REQUEST_CODE_GET_IMAGE = 8;
    private static final int REQUEST_CODE_CROP_IMAGE = 9;

    /**
     * format is the type currently selected. originalFormat keeps the starting type for
     * hasUnsavedChanges.
     */
    private ElementType format;
    private ElementType originalFormat;

    private String promptValue;
    private int textColor;

    /**
     * link names the image file to store. It starts as the intent's value and changes only after a
     * successful crop.
     */
    private String link;
    private String originalLink;
    /**
     * Created on first use and reused by later previews.
     */
    private CameraFrameDrawable placeholderDrawable;
    private ColorButton colorButton;

    @SuppressWarnings("unchecked")
    PromptItemEditor(GroupContext runtime, TabView tabView, TabViewPage tabViewPage,
                     Intent intent, boolean isNew, boolean readOnly)
    {
        super(runtime, tabView, tabViewPage, intent, isNew, readOnly);

        promptValue = LayoutValueKey.PROMPT_VALUE.getStringFrom(intent);
        originalLink = intent.getStringExtra("garvalio.link");
        link = originalLink;

        // setFormat must run before setupFormatSpinner, which marks the entry equal to format as
        // selected. It also lays out the views for that type, with LABEL passed as the default
        // type.
        setFormat(ElementType.fromName(intent.getStringExtra("item.format"), ElementType.LABEL));
        originalFormat = format;

        // The prompt goes into both the label and paragraph fields, so switching between those two
        // types keeps the text.
        setEditText(ViewIds.label_prompt, promptValue);
        setEditText(ViewIds.label_paragraph, promptValue);
        setupFormatSpinner((ListBox) findView(ViewIds.sp_format));

        // The starting colour is kept in textColor so hasUnsavedChanges can compare it with the
        // button's current value.
        textColor = LayoutValueKey.PROMPT_TEXT_COLOR.getIntFrom(intent);
        colorButton = (ColorButton) findView(ViewIds.colorButton);
        colorButton.setColorValue(textColor);

    }

    @Override
    void onSetup()
    {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Picking an image leads to cropping, and only a successful crop changes link. Cancelling
        // either step leaves the previous image in place.
        switch(requestCode)
        {
            case REQUEST_CODE_GET_IMAGE:
                if(resultCode == Activity.RESULT_OK)
                {
                    if(data != null)
                    {
                        Uri uri = data.getData();
                        startImageCrop(uri);
                    }
                }
                break;

            case REQUEST_CODE_CROP_IMAGE:
                if(resultCode == Activity.RESULT_OK)
                {
                    // The crop activity reports the file it wrote, which startImageCrop requested
                    // as cropimage.jpg.
                    String fileName = data.getStringExtra("com.picrop.filename");
                    Bitmap bitmap = ImageUtils.decodeInternalFile(activity, fileName, 1);
                    ImageView imageView = (ImageView) findView(ViewIds.imageView);
                    imageView.setImageBitmap(bitmap);
                    link = fileName;
                }
                break;
        }
    }

    /**
     * Shows only the views the chosen type uses: the text entry and that type's help text for
     * LABEL or PARAGRAPH, and the image group for IMAGE. The colour group shows for LABEL,
     * PARAGRAPH, BOX and LINE, and BOX and LINE show nothing else. tabView.refreshSelection() runs
     * after each change.
     */
    private void setFormat(ElementType element)
    {
        format = element;
        View promptLayout = findView(ViewIds.promptLayout);
        View paragraphLayout = findView(ViewIds.paragraphLayout);
        View imageGroup = findView(ViewIds.imageGroup);
        View colorGroup = findView(ViewIds.colorGroup);

        switch(format)
        {
            case LABEL:
                imageGroup.setVisibility(View.GONE);
                promptLayout.setVisibility(View.VISIBLE);
                ((HelpTextView) promptLayout.
                        findViewById(ViewIds.labelHelp)).setHelpRes(format.getHelpResId());
                paragraphLayout.setVisibility(View.GONE);
                colorGroup.setVisibility(View.VISIBLE);
                break;
            case PARAGRAPH:
                imageGroup.setVisibility(View.GONE);
                promptLayout.setVisibility(View.GONE);
                paragraphLayout.setVisibility(View.VISIBLE);
                ((HelpTextView) paragraphLayout.
                        findViewById(ViewIds.labelHelp)).setHelpRes(format.getHelpResId());
                colorGroup.setVisibility(View.VISIBLE);
                break;
            case BOX:
                imageGroup.setVisibility(View.GONE);
                promptLayout.setVisibility(View.GONE);
                paragraphLayout.setVisibility(View.GONE);
                colorGroup.setVisibility(View.VISIBLE);
                break;
            case LINE:
                imageGroup.setVisibility(View.GONE);
                promptLayout.setVisibility(View.GONE);
                paragraphLayout.setVisibility(View.GONE);
                colorGroup.setVisibility(View.VISIBLE);
                break;
            case IMAGE:
                imageGroup.setVisibility(View.VISIBLE);
                if(!isReadOnly())
                {
                    findView(ViewIds.imageView).setOnClickListener(imageClickListener);
                }
                promptLayout.setVisibility(View.GONE);
                paragraphLayout.setVisibility(View.GONE);
                colorGroup.setVisibility(View.GONE);
                // The preview is reloaded, and the click listener set again unless read-only, every
                // time IMAGE is selected.
                loadImagePreview();
                break;
        }

        tabView.refreshSelection();
    }

    /**
     * Adds one entry per ElementType value in enum order, with the current format selected.
     * Picking any entry calls setFormat, and the list is disabled when read-only.
     */
    private void setupFormatSpinner(ListBox spinner)
    {
        spinner.setEnabled(true);

        List<ListBoxObjectItem<ElementType>> values = new ArrayList<>();

        for(ElementType child : ElementType.values())
        {
            ListBoxObjectItem<ElementType> elementItem =
                    new ListBoxObjectItem<>(child, child.getTitle(activity),
                                            format == child, -1, -1, -1);
            values.add(elementItem);
        }

        spinner.setVisibility(View.VISIBLE);
        spinner.setEnabled(!isReadOnly());
        spinner.setValues(values);
        spinner.setOnItemSelectedListener(new ListBox.ItemSelectionListener<ListBoxObjectItem<ElementType>>()
        {
            @Override
            public void onItemSelected(View itemView, int position,
                                       ListBoxObjectItem<ElementType> elementItem)
            {
                ElementType element = elementItem.getValue();
                setFormat(element);
            }

            @Override
            public boolean onItemSelectable(View itemView, int position,
                                            ListBoxObjectItem<ElementType> item)
            {
                return true;
            }
        });
    }

    /**
     * The crop keeps the aspect ratio of the requested size, which is 200 by 200 by default. The
     * cast to float avoids integer division, so 300 by 200 gives a scale of 1.5 instead of 1. A
     * null uri starts nothing.
     */
    private void startImageCrop(Uri uri)
    {
        if(uri != null)
        {
            Intent intent = new Intent(activity, SizePictureAct.class);
            intent.putExtra("com.picrop.uri", uri);
            int cropWidth = getIntent().getIntExtra("com.picrop.width", 200);
            int cropHeight = getIntent().getIntExtra("com.picrop.height", 200);

            float scale = (float) cropWidth / cropHeight;
            intent.putExtra("com.picrop.scale", scale);
            intent.putExtra("com.picrop.width", cropWidth);
            intent.putExtra("com.picrop.height", cropHeight);
            intent.putExtra("com.picrop.filename", "cropimage.jpg");
            activity.startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
        }
    }

    @Override
    boolean applyName(Intent intent)
    {
        // The base check on the display name runs first.
        if(!super.applyName(intent))
        {
            return false;
        }

        // Only LABEL needs prompt text; a PARAGRAPH, box, line or image may be saved with empty
        // text.
        if(TextUtils.isEmpty(getPromptText()) && format == ElementType.LABEL)
        {
            YesNoDialog dialog = new YesNoDialog(activity);
            dialog.setMessageRes(ResourceIds.promptEmpty);
            dialog.hideCancelButton();
            dialog.setTitleRes(ResourceIds.labelPrompt);
            dialog.show();
            return false;
        }

        intent.putExtra("item.format", format.toString());
        LayoutValueKey.PROMPT_TEXT_COLOR.putIntValue(intent, colorButton.getColorValue());
        // For types other than LABEL and PARAGRAPH, getPromptText returns null, and null is what
        // gets stored.
        LayoutValueKey.PROMPT_VALUE.putStringValue(intent, getPromptText());

        intent.putExtra("garvalio.link", link);

        return true;
    }

    @Override
    boolean hasUnsavedChanges()
    {
        // A difference in any one of the name, prompt text, image link, element type or colour
        // from its starting value counts as unsaved.
        return super.hasUnsavedChanges()
               || SailUtils.isChanged(promptValue, getPromptText())
               || SailUtils.isChanged(originalLink, link)
               || originalFormat != format
               || textColor != colorButton.getColorValue();
    }

    /**
     * The preview source is tried in order: a newly cropped file held in link, the image stored for
     * recordId, then the file named in the launching intent, then a placeholder.
     */
    private void loadImagePreview()
    {
        ImageView imageView = (ImageView) findView(ViewIds.imageView);
        imageView.setPadding(0, 0, 0, 0);

        Bitmap bitmap = null;

        // The link file is used only once a crop has changed it. An unchanged link falls through
        // to the stored record image.
        if(!TextUtils.isEmpty(link) && SailUtils.isChanged(originalLink, link))
        {
            bitmap = ImageUtils.decodeInternalFile(activity, link, 1);
        }

        if(bitmap == null)
        {
            bitmap = FormDbItem.readImage(getFormData(), recordId);
        }

        if(bitmap != null)
        {
            imageView.setImageBitmap(bitmap);
        }
        else
        {
            // Next comes the file named by the launching intent, and then the placeholder if that
            // decode also fails.
            String existingFile = getIntent().getStringExtra("com.picrop.filename");

            if(!TextUtils.isEmpty(existingFile))
            {
                bitmap = ImageUtils.decodeInternalFile(activity, existingFile, 1);
            }

            if(bitmap != null)
            {
                imageView.setImageBitmap(bitmap);
            }
            else
            {
                if(placeholderDrawable == null)
                {
                    placeholderDrawable = new CameraFrameDrawable(activity);
                }

                imageView.setImageDrawable(placeholderDrawable);
            }
        }
    }


    /**
     * Returns the trimmed text of the matching field for LABEL or PARAGRAPH, and null for any
     * other type.
     */
    private String getPromptText()
    {
        String value = null;

        switch(format)
        {
            case LABEL:
                value = readText(ViewIds.label_prompt);
                break;

            case PARAGRAPH:
                value = readText(ViewIds.label_paragraph);
                break;
        }

        return value;
    }

    /**
     * Opens the system content picker for any image type, and the chosen item arrives in
     * onActivityResult under REQUEST_CODE_GET_IMAGE. setFormat attaches this listener only when
     * the editor is not read-only.
     */
    private View.OnClickListener imageClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            activity.startActivityForResult(intent, REQUEST_CODE_GET_IMAGE);
        }
    };
}
