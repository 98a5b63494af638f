/*
 * Edits the math equation for one field in a MathView and returns it to the caller in the
 * launching intent. onCreate unpacks the equation, the expected value kind and the form's database
 * name, and resolves the form's sync id as the table name. It passes these, with the sorted
 * equation fields, to MathView.initialize. Saving returns only when MathView.submitEquation
 * accepts; clearing returns a null equation.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.adapters.FieldQueries;
import com.garvalio.common.FormField;
import com.garvalio.common.FormFieldType;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormStore;
import com.garvalio.formula.ValueKind;
import com.garvalio.views.MathView;

import java.util.Collections;
import java.util.List;

/**
 * Displays view to create/edit a math equation
 */
public class MathAct extends BasePermissionActivity implements PopupViewLayout.LayoutListener
{
   private MathView    mathView;
   private GroupContext dataAccess;

   /**
    * Returns true when no popup was dismissed, refreshing the math view first; otherwise the back
    * action only closed popups and the screen stays.
    */
   private boolean confirmClose()
   {
      PopupViewLayout layout = (PopupViewLayout) findViewById(ViewIds.popupviewlayout);
      if (!layout.dismissAll())
      {
         mathView.refreshLayout();
         return true;
      }
      return false;
   }

   /**
    * The expected kind travels as its enum name and is restored with ValueKind.valueOf in
    * onCreate.
    */
   static public Intent buildIntent(GroupContext access, String formDbName, String equation, String fieldName, ValueKind expected)
   {
      Intent intent = access.newIntent(MathAct.class);
      intent.putExtra("formDbName", formDbName);
      intent.putExtra("garvalio.math.equation", equation);
      intent.putExtra("math.fieldname", fieldName);
      intent.putExtra("math.valueType", expected.name());
      return intent;
   }

   @Override public void onLaidOut(PopupViewLayout layout)
   {
      // Reloads the equation every time the layout is laid out.
      mathView.reloadEquation();
   }

   @Override public void onBackPressed()
   {
      if (confirmClose())
         super.onBackPressed();
   }

   @Override public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(ViewIds2.math_view);
      final Intent intent = getIntent();
      dataAccess = new GroupContext(this, intent);

      String fieldName = intent.getStringExtra("math.fieldname");
      ((TextView) findViewById(ViewIds.field_name)).setText(fieldName);

      String equation = intent.getStringExtra("garvalio.math.equation");
      ValueKind expected = ValueKind.valueOf(intent.getStringExtra("math.valueType"));
      String formDbName = intent.getStringExtra("formDbName");
      String tableName = FormStore.getSyncIdByDbName(dataAccess.groupAccess.sysAccess, formDbName);
      List<FormField> fields = FieldQueries.getEquationFields(dataAccess, true, formDbName);
      // Fields are ordered by FormFieldType.ORDER_COMPARATOR before the view receives them.
      Collections.sort(fields, FormFieldType.ORDER_COMPARATOR);
      mathView = (MathView) findViewById(ViewIds.mathview);
      mathView.initialize(dataAccess, equation, fields, tableName, expected);
   }

   public void onTitlebarActionClick(View view)
   {
      // submitEquation is given the activity and decides whether to save; on false the screen
      // stays open.
      if (mathView.submitEquation(this))
      {
         Intent intent = getIntent();
         intent.putExtra("garvalio.math.equation", mathView.getEquation());
         setResult(RESULT_OK, intent);
         finish();
      }
   }

   public void onTitlebarOnBack(View view)
   {
      if (confirmClose())
         finish();
   }

   public void onTitlebarOnClear(View view)
   {
      Intent intent = getIntent();
      // Clear still reports RESULT_OK, with the equation extra set to null.
      intent.putExtra("garvalio.math.equation", (String) null);
      setResult(RESULT_OK, intent);
      finish();
   }
}
