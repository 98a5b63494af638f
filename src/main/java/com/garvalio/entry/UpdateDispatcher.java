/*
 * A process-wide singleton that stores a new value into a column at once without notification. If
 * the value changed, it hands the listener notification to a background looper thread. The
 * constructor starts that thread and waits for its handler. Each save method sets the value with
 * IGNORE and enqueues a message carrying the caller's mode. Message objects are recycled through a
 * locked pool that callers and the looper thread share.
 */
package com.garvalio.entry;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.garvalio.data.GroupContext;
import com.garvalio.entry.BaseField.UpdateMode;

import java.util.Stack;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UpdateDispatcher
{

  /**
   * Counted down once the looper thread has built its handler; the constructor waits on it.
   */
  private final CountDownLatch ready = new CountDownLatch(1);

  private Handler handler;
  private UpdateThread updateThread = new UpdateThread("UpdateHandler");
  private class UpdateThread extends HandlerThread
  {
    public UpdateThread(String name)
    {
      super(name);
    }

    @Override
    protected void onLooperPrepared()
    {
      // Created on the looper thread, so messages are handled there in the order they were sent.
      handler = new Handler()
      {
        @Override
        public void handleMessage(Message msg)
        {
          switch (msg.what)
          {
            // Runs the deferred notification with the caller's mode, then clears the references
            // and returns the message to the pool.
            case 1: // field update
              UpdateMessage message = (UpdateMessage)msg.obj;
              message.dataSet.notifyListener(message.session, message.mode);
              message.session = null;
              message.dataSet = null;
              synchronized (messagePool)
              {
                messagePool.push(message);
              }
              break;
          }
          Runnable callback = msg.getCallback();
          if (callback != null)
          {
            callback.run();
          }
        }
      };
      ready.countDown();
    }
  }

  public static UpdateDispatcher getInstance() { return InstanceHolder.INSTANCE; }

  /**
   * Callers and the looper thread both touch the pool, so every access locks on it.
   */
  private Stack<UpdateMessage> messagePool = new Stack<>();

  private class UpdateMessage
  {
    GroupContext session;
    DbFormat dataSet;
    UpdateMode mode;
    UpdateMessage(GroupContext session, DbFormat dbFormat, UpdateMode mode)
    {
      this.session = session;
      this.dataSet = dbFormat;
      this.mode = mode;
    }
  }

  /**
   * Reuses a pooled message when one is free and allocates otherwise; the lock is released before
   * sending.
   */
  private void enqueue(GroupContext session, DbFormat dataSet, UpdateMode updateMode)
  {
    UpdateMessage message;
    synchronized (messagePool)
    {
      if (messagePool.isEmpty())
        message = new UpdateMessage(session, dataSet, updateMode);
      else
      {
        message = messagePool.pop();
        message.session = session;
        message.dataSet = dataSet;
        message.mode = updateMode;
      }
    }
    // what = 1 selects the field-update branch in handleMessage.
    handler.sendMessage(handler.obtainMessage(1, message));
  }

  public boolean saveStringAndPost(GroupContext session, DbFormat content, String text, UpdateMode updateMode)
  {
    // Stored with IGNORE so no notification fires on the caller's thread; the caller's mode is
    // used later on the looper thread.
    boolean changed = content.setStringSilently(session, text, UpdateMode.IGNORE);
    if (changed)
      enqueue(session, content, updateMode);
    return changed;
  }

  @Override
  protected void finalize() throws Throwable
  {
    // Stops the looper thread when the dispatcher is finalized.
    updateThread.quit();
    super.finalize();
  }

  public void saveBytesAndPost(GroupContext session, DbFormat column, byte[] rawData, String imagePath, boolean changed, UpdateMode mode)
  {
    // Here the change flag comes from the caller, not from the setter's result.
    column.setBlob(session, rawData, imagePath, changed, UpdateMode.IGNORE);
    if (changed)
      enqueue(session, column, mode);
  }

  public boolean saveBooleanAndPost(GroupContext session, DbFormat column, boolean value, UpdateMode mode)
  {
    boolean changed = column.setBoolean(session, value, UpdateMode.IGNORE);
    if (changed)
      enqueue(session, column, mode);
    return changed;
  }


  /**
   * Set the field value and enqueue for propagation.
   * @param column field to be set
   * @param mode update mode used when the change is propagated
   */
  public void saveIntsAndPost(GroupContext session, DbFormat column, int year, int month, int dayOfMonth, UpdateMode mode)
  {
    boolean changed = column.setDate(session, year, month, dayOfMonth, UpdateMode.IGNORE);
    if (changed)
      enqueue(session, column, mode);
  }

  public void saveIntPairAndPost(GroupContext session, DbFormat column, int hour, int minute, UpdateMode mode)
  {
    boolean changed = column.setTimeHourMinute(session, hour, minute, UpdateMode.IGNORE);
    if (changed)
      enqueue(session, column, mode);
  }

  public void saveLongAndPost(GroupContext group, DbFormat column, Long value, UpdateMode mode)
  {
    boolean changed = column.setTimestamp(group, value, UpdateMode.IGNORE);
    if (changed)
      enqueue(group, column, mode);
  }

  private UpdateDispatcher()
  {
    updateThread.start();
    try
    {
      // Waits up to 30 seconds for the handler; an interrupt is swallowed.
      ready.await(30, TimeUnit.SECONDS);
    } catch (InterruptedException ex)
    {

    }
  }

  private static class InstanceHolder
  {
    /**
     * The holder defers building the dispatcher, and so starting its thread, until getInstance is
     * first called.
     */
    public static final UpdateDispatcher INSTANCE =
            new UpdateDispatcher();
  }
}
