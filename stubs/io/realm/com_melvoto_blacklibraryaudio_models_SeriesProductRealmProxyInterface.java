/* Stand-in for the proxy interface realm-java's annotation processor generates for models.SeriesProduct. */
package io.realm;

public interface com_melvoto_blacklibraryaudio_models_SeriesProductRealmProxyInterface {
    int realmGet$order();
    void realmSet$order(int value);
    com.melvoto.blacklibraryaudio.models.Product realmGet$product();
    void realmSet$product(com.melvoto.blacklibraryaudio.models.Product value);
}
