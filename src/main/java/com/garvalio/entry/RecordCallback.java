/*
 * A callback that receives a form data set together with a record id.
 */
package com.garvalio.entry;

public interface RecordCallback
{
  void notifyValue(FormDataSet field, long recId);
}
