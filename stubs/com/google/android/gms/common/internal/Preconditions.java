// Stand-in for Google Play services' Preconditions (play-services-basement is served only as an
// AAR, which Maven puts on no class path): the one method that Tasks.callAsync calls.
package com.google.android.gms.common.internal;

public final class Preconditions {
    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }
}
