/*
 * Stand-in for the system print service, which Robolectric lacks (PrintManager.print only logs
 * that printing is unavailable): it takes each job handed to PrintManager.print, as the print
 * service would queue it, and keeps its name.
 */
package com.obnolio.muamalat.host;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(PrintManager.class)
public class ShadowPrintService {

    /** The names of the jobs taken, in order. */
    public static final List<String> jobNames = new ArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        jobNames.add(name);
        return null;
    }

    @Resetter
    public static void reset() {
        jobNames.clear();
    }
}
