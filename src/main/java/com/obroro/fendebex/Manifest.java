/*
 * Holds the Pangolin SDK permission name as a string constant.
 */
package com.obroro.fendebex;

public final class Manifest {

    public static final class permission {
        public static final String TT_PANGOLIN = "com.obroro.fendebex.openadsdk.permission.TT_PANGOLIN";
    }
}
