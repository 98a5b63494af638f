package com.garvalio.common;

import android.util.SparseArray;

/**
 * Entry point for event tracking; events are currently discarded.
 */
public class Tracker {
  private SparseArray<Object> keyMap;
  
  /**
   * Lazily created singleton, built on the first getInstance call through class initialization.
   */
  private static class TrackerHolder {
    public static final Tracker instance = new Tracker();
  }
  
  public static Tracker getInstance() {
    return TrackerHolder.instance;
  }
  
  private Tracker() {
    keyMap = new SparseArray<Object>();
  }
  
  /**
   * Log an event at the level of SFT1.
   * 
   * @param caller The object from whence we were called.
   * @param event 
   */
  public void logEvent(Object caller, String event) {
    // The two-argument form defaults to SFT1.
    logEvent(caller, TrackerLevel.SFT1, event);
  }
  
  /**
   * Log an event with additional contextual information. Logging is
   * disabled, so the event is dropped.
   * @param caller The object from whence we were called.
   * @param type The tracker level of logging.
   * @param event 
   */
  public void logEvent(Object caller, TrackerLevel type, String event) {
  }
  
  /**
   * Levels carry no data; only the constant identity matters.
   */
  public enum TrackerLevel {
    SFT1,
    SFT2,
    SFT3;
  }
}
