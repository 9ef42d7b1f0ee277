package oblaria.internal;

import oblaria.internal.utils.Logger;
import oblaria.internal.utils.Utils;

/**
 * Class for internal plugins loading.
 */
public final class Loader {
    /**
     * Loads iDR and oblaRia native libraries.
     */
    public Loader() {
        // The plugin library is loaded before oblaRia. A failed load is logged by load, not raised.
        load("iDRecoPluginGui");
        load("oblaRia");
    }

    /**
     * Internal method to load libraries.
     *
     * @param name library name (note: without 'lib' prefix an any postfix)
     */
    void load(final String name) {
        if (!Utils.loadLibrary(name))
            Logger.e("Can't load " + name);
    }
}
