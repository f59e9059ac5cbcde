/*
 * Exposes one application-scoped permission name as a string constant.
 */
package com.jaltevia.goldenboot;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.jaltevia.goldenboot.permission.C2D_MESSAGE";
    }
}
