/*
 * Decides whether to promote one randomly chosen known package and opens its market page when it
 * does. start must run first: it keeps the activity and builds the AppSettings that showPromo
 * reads, and until then showPromo returns false. The promo is refused when this app's deluxe
 * package or the chosen package is already installed.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.Random;

public class CBDucky extends RubberDucky
{
    private Activity    activity;
    private AppSettings appSettings;

    public CBDucky()
    {
        activity    = null;
        appSettings = null;
    }
    @Override
    public boolean showPromo()
    {
        // If activity not defined, refuse
        if ((activity == null) || (appSettings == null)) return false;
        PackageManager pm     = activity.getPackageManager();
        Random         random = new Random();
        // nextInt throws when knownPackages is empty, as its bound must be positive.
        int            index  = random.nextInt(appSettings.knownPackages.length);

        // If deluxe version installed, refuse
        try
        {
            // getPackageInfo throws for an absent package; the empty catch counts that as not
            // installed.
            if (pm.getPackageInfo(appSettings.toDeluxePackage(activity.getPackageName()),PackageManager.GET_ACTIVITIES) != null) return (false);
        }
        catch (Exception e) {}
        // If the promoted app is already installed, refuse
        try
        {
            if (pm.getPackageInfo(appSettings.knownPackages[index],PackageManager.GET_ACTIVITIES) != null) return (false);
        }
        catch (Exception e) {}

        // Tell user about other apps
        appSettings.openMarket(appSettings.knownPackages[index],"Thanks for using "+appSettings.getAppName()+
                             " for free! If you like "+appSettings.getAppName()+
                             ", please, buy my other apps to keep me developing them for you and others.");
        return true;
    }
    @Override
    public boolean start(Activity context)
    {
       activity    = context;
       appSettings = new AppSettings(context);
       return (true);
    }
}
