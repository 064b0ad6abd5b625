/*
 * Holds the app-specific C2D_MESSAGE permission name as a string constant.
 */
package com.garredor.rainbow.gameconnection;

public final class Manifest {

    public final static class permission {

        public final static String C2D_MESSAGE = "com.garredor.rainbow.gameconnection.permission.C2D_MESSAGE";
    }
}
