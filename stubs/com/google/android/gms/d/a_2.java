// Stand-in for Google Play services' security provider installer, a device service that no
// registry serves under this name. It installs nothing: the Java security providers of the machine
// are the ones in use.
package com.google.android.gms.d;

import android.content.Context;

import com.google.android.gms.common.e;
import com.google.android.gms.common.f;

public final class a_2 {
    public static void a(Context context) throws e, f {
    }
}
