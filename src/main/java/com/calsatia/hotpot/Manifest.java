/*
 * Declares the C2D_MESSAGE permission name as a constant for code.
 */
package com.calsatia.hotpot;

public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String C2D_MESSAGE="com.calsatia.hotpot.permission.C2D_MESSAGE";
    }
}
