/*
 * The AppComponentFactory that an app names in its manifest. While RedirectManager redirects
 * (launch mode 1 or 2), Android gets the library's components in place of the app's; the APK file
 * provider stays, as the block-upgrade screen needs it.
 */
package com.bytedance.safemode.redirect;

import android.app.Activity;
import android.app.AppComponentFactory;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Intent;

import com.bytedance.safemode.SafeModeV4;

public class RedirectComponentFactory extends AppComponentFactory {

    /**
     * Runs each time the framework creates a factory, including the rebuild by
     * ActivityThreadHelper.revokeLoadedApkClassLoader; getClass().getName() also reports a
     * subclass named in the manifest.
     */
    public RedirectComponentFactory() {
        SafeModeV4.onAppComponentFactoryConstruct(getClass().getName());
    }

    @Override
    public Application instantiateApplication(ClassLoader cl, String className)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // The redirect check is made at each instantiation, so the mode decided by SafeModeV4.init
        // applies to every component created after it.
        if (RedirectManager.isRedirecting()) {
            Class<? extends Application> custom = SafeModeV4.getHostCustomRedirectApplication();
            // A host custom application class wins; Class.newInstance needs it to have an
            // accessible no-argument constructor. Otherwise the library's safe-mode application is
            // used, and className is ignored in both cases.
            return custom != null ? custom.newInstance() : SafeModeV4.getSafeModeApplication();
        }
        return super.instantiateApplication(cl, className);
    }

    @Override
    public Activity instantiateActivity(ClassLoader cl, String className, Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        if (RedirectManager.isRedirecting()) {
            // Only activities that getRedirectActivity maps are replaced; a null result falls
            // through to the app's own class, so unmapped activities still start.
            Activity activity = SafeModeV4.getRedirectActivity(className);
            if (activity != null) {
                return activity;
            }
        }
        return super.instantiateActivity(cl, className, intent);
    }

    @Override
    public Service instantiateService(ClassLoader cl, String className, Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        if (RedirectManager.isRedirecting()) {
            // While redirecting, every service and every receiver becomes the empty one, whatever
            // className asks for.
            return SafeModeV4.getEmptyService();
        }
        return super.instantiateService(cl, className, intent);
    }

    @Override
    public BroadcastReceiver instantiateReceiver(ClassLoader cl, String className, Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        if (RedirectManager.isRedirecting()) {
            return SafeModeV4.getEmptyBroadcastReceiver();
        }
        return super.instantiateReceiver(cl, className, intent);
    }

    @Override
    public ContentProvider instantiateProvider(ClassLoader cl, String className)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Called before the redirect check on every provider install, redirecting or not, so
        // RedirectManager can warn when providers come before the factory rebuild.
        SafeModeV4.onInstallProvider();
        // The APK file provider is matched by class name and kept real, since BlockUpgradeActivity
        // gets its install URI from it; any other provider becomes the empty one.
        if (RedirectManager.isRedirecting() && !SafeModeV4.getApkFileProviderClazz().getName().equals(className)) {
            return SafeModeV4.getEmptyContentProvider();
        }
        return super.instantiateProvider(cl, className);
    }
}
