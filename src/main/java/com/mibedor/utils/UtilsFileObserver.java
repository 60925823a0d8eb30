/*
 * Maps FileObserver event constants to their names for logging, filled once by the static block.
 * getEventName looks the value up exactly, so any value not among the twelve keys, such as two
 * flags ORed together, gives 'unknown, event_flag: ' followed by the number.
 */
package com.mibedor.utils;

import android.os.FileObserver;
import android.util.SparseArray;

/**
 * Event names for android FileObservers. Useful for low level interactions with the FileObserver class.
 */
public class UtilsFileObserver
{
    /**
     * SparseArray keys by int without boxing; written only in the static block.
     */
    static SparseArray<String> cEventNames = new SparseArray<String>();
    static
    {


        cEventNames.put(FileObserver.ACCESS, "ACCESS");
        cEventNames.put(FileObserver.ATTRIB, "ATTRIB");
        cEventNames.put(FileObserver.CLOSE_WRITE, "CLOSE_WRITE");
        cEventNames.put(FileObserver.CLOSE_NOWRITE, "CLOSE_NOWRITE");
        cEventNames.put(FileObserver.CREATE, "CREATE");
        cEventNames.put(FileObserver.DELETE, "DELETE");
        cEventNames.put(FileObserver.DELETE_SELF, "DELETE_SELF");
        cEventNames.put(FileObserver.MODIFY, "MODIFY");
        cEventNames.put(FileObserver.MOVED_FROM, "MOVED_FROM");
        cEventNames.put(FileObserver.MOVED_TO, "MOVED_TO");
        cEventNames.put(FileObserver.MOVE_SELF, "MOVE_SELF");
        cEventNames.put(FileObserver.OPEN, "OPEN");
    }

    public static String getEventName(int event_flag)
    {
        String eventName = cEventNames.get(event_flag);
        if (eventName == null)
        {
            eventName = "unknown, event_flag: " + event_flag;
        }
        return eventName;
    }
}
