/* Stand-in for the proxy interface realm-java's annotation processor generates for models.Series. */
package io.realm;

public interface com_melvoto_blacklibraryaudio_models_SeriesRealmProxyInterface {
    String realmGet$id();
    void realmSet$id(String value);
    String realmGet$title();
    void realmSet$title(String value);
    /**
     * Raw RealmList, here and below; generated code names element types.
     */
    RealmList realmGet$audiobooks();
    void realmSet$audiobooks(RealmList value);
    RealmList realmGet$audiodramas();
    void realmSet$audiodramas(RealmList value);
    boolean realmGet$strictOrdering();
    void realmSet$strictOrdering(boolean value);
    String realmGet$summary();
    void realmSet$summary(String value);
    String realmGet$imageSmall();
    void realmSet$imageSmall(String value);
    String realmGet$imageLarge();
    void realmSet$imageLarge(String value);
}
