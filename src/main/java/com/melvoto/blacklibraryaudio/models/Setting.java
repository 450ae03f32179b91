/*
 * Setting lists the product universes, and each one pairs a display name with the identifier that
 * is sent to the server. ALL stands for no filter.
 */
package com.melvoto.blacklibraryaudio.models;

public enum Setting {

    ALL("All", "all"),
    WH_40K("Warhammer 40,000", "40k"),
    HORUS_HERESY("The Horus Heresy", "horusheresy"),
    WH_AGE_OF_SIGMAR("Warhammer Age of Sigmar", "warhammer");

    public final String userFacingName;

    /**
     * Name that server understands
     */
    public final String serverName;

    Setting(String userFacingName, String serverName) {
        this.userFacingName = userFacingName;
        this.serverName = serverName;
    }

}
