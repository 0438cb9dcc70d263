/*
 * Pairs a name with a serializable payload, both set once in the constructor and read through
 * getters.
 */
package com.selronia.libcore.android;

import java.io.Serializable;

public class Broadcast {
    private String _name;
    private Serializable _object;

    public Broadcast(String name, Serializable object) {
        this._name = name;
        this._object = object;
    }

    public String getName() {
        return _name;
    }

    public Object getObject()
    {
        return _object;
    }
}
