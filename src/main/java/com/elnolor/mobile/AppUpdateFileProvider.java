/*
 * Subclasses the AndroidX FileProvider without overriding anything, so the library does all the
 * work.
 */
package com.elnolor.mobile;

import androidx.core.content.FileProvider;

public final class AppUpdateFileProvider extends FileProvider {}
