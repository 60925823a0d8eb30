// Stand-in for OpenIAB (a billing service), answering unpaid; written for this project.
package org.onepf.oms.appstore;

import android.content.Context;

import org.onepf.oms.Appstore;

public class AmazonAppstore implements Appstore {

    public AmazonAppstore(Context context) {
    }

    /** This build carries no Amazon store classes. */
    public static boolean hasAmazonClasses() {
        return false;
    }
}
