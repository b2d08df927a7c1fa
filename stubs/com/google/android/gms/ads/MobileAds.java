// Stand-in for the ad service's MobileAds: only what AdManager calls.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
