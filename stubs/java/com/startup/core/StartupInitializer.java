// Stand-in for the outside start-up SDK that LokApp initialises first (not served by any registry):
// it has no work to do here.
package com.startup.core;

import android.content.Context;

public class StartupInitializer {

    public static void init(Context context) {
    }
}
