package net.velbeza.android.utilities.http;

/**
 * Holds no state; setSecurityPolicy falls back to this instance for null.
 */
public class SecurityPolicy
{
    // default singleton security policy
    public static final SecurityPolicy DEFAULT_POLICY = new SecurityPolicy();
}
