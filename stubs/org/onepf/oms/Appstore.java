// Stand-in for OpenIAB (a billing service), answering unpaid; written for this project.
package org.onepf.oms;

/** An app store the helper may use; the stand-in talks to none. */
public interface Appstore {
}
