package com.cj.lib.app.util;

import android.content.Context;
import android.os.Bundle;

public class AppInfoUtil {

    /**
     * The pay mode from the manifest meta-data PAY_MODE, 0 when it is not set.
     */
    public static int getPayMode(Context context) {
        Bundle metaData = AppUtil.getMetaData(context);
        return metaData == null ? 0 : metaData.getInt("PAY_MODE", 0);
    }
}
