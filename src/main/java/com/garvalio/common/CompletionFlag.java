/*
 * Synchronized one-way flag; isDone ignores its message and reports whether complete ran.
 */
package com.garvalio.common;

public class CompletionFlag {

  boolean done;

  public synchronized void complete() {
    done = true;
  }

  public synchronized boolean isDone(String msg) {
    return this.done;
  }

}
