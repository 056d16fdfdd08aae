package com.talmetia.musiceditor;

import provider.SharedFileProvider;

/**
 * Declared under this package so the manifest can register a provider class of the app's own.
 */
public class MyFileProvider extends SharedFileProvider {
}
