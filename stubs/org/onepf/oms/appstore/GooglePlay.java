// Stand-in for OpenIAB (a billing service), answering unpaid; written for this project.
package org.onepf.oms.appstore;

import android.content.Context;

import org.onepf.oms.Appstore;

/** The public key is accepted and ignored: nothing is verified. */
public class GooglePlay implements Appstore {

    public GooglePlay(Context context, String publicKey) {
    }
}
