// Stand-in for a checked exception of Google Play services' security provider installer, a device
// service that no registry serves under this name. HTTPConnector.initializeSSLContext catches it.
package com.google.android.gms.common;

public class f extends Exception {
}
