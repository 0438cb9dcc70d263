package com.selronia.libcore.android;

/**
 * A clocking sign-in by someone who is not a manager.
 */
public class ErrorAuthenticateManager extends Exception {

    public ErrorAuthenticateManager() {
        super("Only a manager can sign in here.");
    }
}
