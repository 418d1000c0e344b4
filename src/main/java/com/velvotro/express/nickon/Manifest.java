/*
 * Declares the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.velvotro.express.nickon;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.velvotro.express.nickon.permission.C2D_MESSAGE";
    }
}
