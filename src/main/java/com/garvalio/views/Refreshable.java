/*
 * Declares a single hook for views that can rebuild their displayed content.
 */
package com.garvalio.views;

public interface Refreshable {
    void refresh();
}
