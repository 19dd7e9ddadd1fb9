/*
 * Returns a new AssetLoader bound to the application context on each call.
 */
package ndt.mobile.dictionary.offline.common;

public class AssetLoaderFactory {

    //region Public methods
    public static AssetLoader create() {
        return new AssetLoader(DictionaryApplication.getAppContext());
    }
    //endregion
}
