package com.pa.calllog.tracker.util;

import android.Manifest;

/**
 * Permission groups the screens request.
 */
public class PermissionConstants {
    public static final String[] STORAGE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
}
