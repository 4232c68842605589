// Stand-in for the outside device-registration library (com.cj.lib.register), which no registry
// serves and whose service is not part of this source: nothing is started or sent.
package com.cj.lib.register.identity;

import android.content.Context;

public class RegisterHelper {

    public static void startRegisterService(Context context) {
    }
}
