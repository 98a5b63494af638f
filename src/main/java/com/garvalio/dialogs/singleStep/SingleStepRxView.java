/*
 * Vertical panel that shows the current command's root name and a text dump of data sets. init
 * inflates the child layout into this view and caches the command label and the list container.
 * setCommand is called by StepReadyRunnable. setDataSetList only appends rows and never clears
 * listLayout, so repeated calls accumulate rows.
 */
package com.garvalio.dialogs.singleStep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvalio.ViewIds2;
import com.garvalio.ViewIds;
import com.garvalio.commands.CommandGroup;
import com.garvalio.entry.FormDataSet;

import java.util.List;

public class SingleStepRxView extends LinearLayout {
  private LinearLayout listLayout;
  private TextView commandView;

  public SingleStepRxView (Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context context) {
    setOrientation(VERTICAL);
    inflate(context, ViewIds2.single_step_rx, this);
    commandView = (TextView)findViewById(ViewIds.command);
    listLayout = (LinearLayout)findViewById(ViewIds.linearLayout);
  }

  public void setCommand(CommandGroup commandGroup) {
    commandView.setText(commandGroup.getRootCmd().name());
  }

  /**
   * For each inner list it adds a dashed separator row and then one row per entry. For example,
   * [[a, null], []] yields separator, a, NULL, separator: four rows.
   */
  public void setDataSetList(List<List<FormDataSet>> dataSetList) {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    for (List<FormDataSet> dataSetLines : dataSetList) {
      // attachToRoot is false so the row gets layout params from listLayout but is added
      // explicitly below.
      TextView line = (TextView)inflater
          .inflate(ViewIds2.dataset_row, listLayout, false);
      line.setText("---------------");
      listLayout.addView(line);
      for (FormDataSet ds : dataSetLines) {
        line = (TextView)inflater
            .inflate(ViewIds2.dataset_row, listLayout, false);
        if (ds != null) {
          line.setText(ds.toString());
        }
        else
          line.setText("NULL");
        listLayout.addView(line);
      }
    }
  }
}
