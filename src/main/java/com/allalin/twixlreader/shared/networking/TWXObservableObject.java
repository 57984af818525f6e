/*
 * Process-wide java.util.Observable singleton. updateValue calls setChanged before
 * notifyObservers, because notifyObservers does nothing unless the changed flag is set.
 */
package com.allalin.twixlreader.shared.networking;

import java.util.Observable;

public class TWXObservableObject extends Observable {

    private static TWXObservableObject instance = new TWXObservableObject();

    public static TWXObservableObject getInstance() {
        return instance;
    }

    private TWXObservableObject() {
    }

    public void updateValue(Object data) {
        synchronized (this) {
            setChanged();
            notifyObservers(data);
        }
    }
}
