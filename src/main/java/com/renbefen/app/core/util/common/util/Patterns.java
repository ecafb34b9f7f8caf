/*
 * Holds a regex for one or more characters other than *, &, %, newline, carriage return and slash.
 */
package com.renbefen.app.core.util.common.util;

import kotlin.text.Regex;

public abstract class Patterns {
    public static final Regex PatternFileName = new Regex("[^*&%\\n\\r/]+");
}
