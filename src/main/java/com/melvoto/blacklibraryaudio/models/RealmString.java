package com.melvoto.blacklibraryaudio.models;

import io.realm.RealmObject;

/**
 * Realm cannot store a list of plain strings here, so keywords and promo groups hold these
 * wrappers. Keyword rows are shared between products that use the same value.
 */
public class RealmString extends RealmObject {
    private String value;

    public RealmString() {
    }

    public RealmString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
