package ndt.mobile.dictionary.offline.common;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class AssetLoader {
    //region Variables
    private Context context;

    //endregion

    //region Constructors
    public AssetLoader(Context context) {
        this.context = context;
    }
    //endregion

    //region Public methods
    public InputStream openAsset(String filePath) throws IOException {
        return context.getAssets().open(filePath);
    }

    //endregion
}
