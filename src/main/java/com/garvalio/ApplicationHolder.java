/*
 * Static holder for a single Application: setApplication replaces it, and getApplication returns
 * it, or null until it is first set.
 */
package com.garvalio;

import android.app.Application;

public class ApplicationHolder
{
    static private Application application;

    static public Application getApplication()
    {
        return application;
    }

    static public void setApplication(Application value)
    {
        application = value;
    }
}
