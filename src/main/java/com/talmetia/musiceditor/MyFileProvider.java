/*
 * FileProvider subclass that adds no behavior of its own.
 */
package com.talmetia.musiceditor;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
