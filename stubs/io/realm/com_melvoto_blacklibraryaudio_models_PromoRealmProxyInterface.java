/* Stand-in for the proxy interface realm-java's annotation processor generates for models.Promo. */
package io.realm;

public interface com_melvoto_blacklibraryaudio_models_PromoRealmProxyInterface {
    String realmGet$id();
    void realmSet$id(String value);
    int realmGet$order();
    void realmSet$order(int value);
    String realmGet$image();
    void realmSet$image(String value);
    String realmGet$productCategory();
    void realmSet$productCategory(String value);
    /**
     * Raw RealmList here; the generated interface names its element type.
     */
    RealmList realmGet$group();
    void realmSet$group(RealmList value);
    String realmGet$category();
    void realmSet$category(String value);
}
