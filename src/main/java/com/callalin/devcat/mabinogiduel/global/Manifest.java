/*
 * Exposes the package's custom C2D_MESSAGE permission name as a string constant.
 */
package com.callalin.devcat.mabinogiduel.global;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.callalin.devcat.mabinogiduel.global.permission.C2D_MESSAGE";
    }
}
