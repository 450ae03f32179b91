/*
 * Gives access to a record's id and its product identifier.
 */
package com.melvoto.blacklibraryaudio.models;

public interface Identifiable {

    public String getId();

    public String getProductIdentifier();

}
