package net.velbeza.android.utilities;

/**
 * Base for the app's own Utils, which adds its helpers as nested classes.
 */
public class Utils
{
}
