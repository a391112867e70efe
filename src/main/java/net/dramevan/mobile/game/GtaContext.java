/*
 * Builds a ContextWrapper that serves resources, assets, theme and application info from another
 * installed package, or, failing that, from a locally stored copy of it described by GtaCopy.
 * wrap() picks the source and falls back to returning the plain host context if neither can be
 * loaded. The application info is the host's own, with the other package's native library
 * directory and merged meta-data. Configuration contexts are rebuilt through the same wrapper so
 * the substituted resources survive configuration overrides.
 */
package net.dramevan.mobile.game;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

// Wraps the host context so that resources, assets, theme and native library directory
// come from GTA:SA, either the installed package or the copy the player loaded.
public final class GtaContext extends ContextWrapper
{
    public static final String GTA_PACKAGE = "com.rockstargames.gtasa";

    private static final String TAG = "urphost";

    /**
     * Null when resources come from the stored copy rather than an installed package; getTheme()
     * and createConfigurationContext() branch on this.
     */
    private final Context gta;
    private final Resources res;
    /**
     * Theme resource id for the stored-copy case; 0 means none, and the installed case passes 0
     * because it copies the package's own theme.
     */
    private final int copyTheme;
    private final ApplicationInfo appInfo;
    /**
     * Created lazily on first getTheme() and then reused, so later setTheme() calls layer onto it.
     */
    private Resources.Theme theme;

    private GtaContext( Context base, Context gta, Resources res, int copyTheme, ApplicationInfo appInfo )
    {
        super( base );
        this.gta = gta;
        this.res = res;
        this.copyTheme = copyTheme;
        this.appInfo = appInfo;
    }

    public static Context wrap( Context base )
    {
        try
        {
            Context gta = base.createPackageContext( GTA_PACKAGE, CONTEXT_IGNORE_SECURITY );
            // Resources and theme come from the package context, while the base stays the host's
            // own context.
            return new GtaContext( base, gta, gta.getResources(), 0, hostAppInfo( base, gta ) );
        }
        catch( PackageManager.NameNotFoundException missing )
        {
            // No GTA:SA installed; fall back to the copy the player loaded.
            GtaCopy copy = GtaCopy.read( base.getApplicationInfo().dataDir );
            PackageInfo info = copy != null ? copy.packageInfo( base.getPackageManager() ) : null;
            if( info == null )
            {
                Log.e( TAG, "GTA:SA not installed and no loaded copy", missing );
                // Returning the unwrapped base means callers get the host's own resources when no
                // source is found.
                return base;
            }

            try
            {
                Resources res = base.getPackageManager().getResourcesForApplication( info.applicationInfo );
                Log.i( TAG, "GTA:SA from the player's " + copy.describe() );
                return new GtaContext( base, null, res, info.applicationInfo.theme,
                        hostAppInfo( base, info.applicationInfo ) );
            }
            catch( PackageManager.NameNotFoundException resourceMissing )
            {
                Log.e( TAG, "GTA copy resources", resourceMissing );
                return base;
            }
        }
    }

    // Builds the host app info from the installed GTA:SA package's app info.
    private static ApplicationInfo hostAppInfo( Context base, Context gta )
    {
        try
        {
            return hostAppInfo( base, base.getPackageManager().getApplicationInfo( GTA_PACKAGE, PackageManager.GET_META_DATA ) );
        }
        catch( PackageManager.NameNotFoundException e )
        {
            Log.e( TAG, "GTA:SA app info", e );
            // Without the package's info the result is just a copy of the host's info, so
            // nativeLibraryDir and meta-data stay the host's.
            return new ApplicationInfo( base.getApplicationInfo() );
        }
    }

    private static ApplicationInfo hostAppInfo( Context base, ApplicationInfo gtaInfo )
    {
        ApplicationInfo info = new ApplicationInfo( base.getApplicationInfo() );
        // The only field taken from the other package apart from meta-data.
        info.nativeLibraryDir = gtaInfo.nativeLibraryDir;
        // Copying the bundle keeps the putAll below from changing the package's own meta-data
        // object.
        Bundle metaData = gtaInfo.metaData != null ? new Bundle( gtaInfo.metaData ) : new Bundle();
        // Our own meta-data is merged over GTA:SA's, winning on shared keys.
        try
        {
            ApplicationInfo ours = base.getPackageManager().getApplicationInfo( base.getPackageName(), PackageManager.GET_META_DATA );
            if( ours.metaData != null ) metaData.putAll( ours.metaData );
        }
        catch( PackageManager.NameNotFoundException e )
        {
            Log.e( TAG, "Our app info", e );
        }
        info.metaData = metaData;
        return info;
    }

    @Override
    public Resources getResources()
    {
        return res;
    }

    @Override
    public AssetManager getAssets()
    {
        return res.getAssets();
    }

    @Override
    public Resources.Theme getTheme()
    {
        if( theme == null )
        {
            theme = res.newTheme();
            // Installed package: its full theme is copied; stored copy: only its declared theme
            // style is applied, and with id 0 the theme stays empty.
            if( gta != null ) theme.setTo( gta.getTheme() );
            else if( copyTheme != 0 ) theme.applyStyle( copyTheme, true );
        }
        return theme;
    }

    @Override
    public void setTheme( int resid )
    {
        // Applied with force on top of the current theme rather than replacing it, and creating it
        // first if needed.
        getTheme().applyStyle( resid, true );
    }

    @Override
    public ApplicationInfo getApplicationInfo()
    {
        return appInfo;
    }

    // Hand back another GtaContext so a configuration context keeps GTA:SA's resources
    // instead of falling back to our own.
    @Override
    public Context createConfigurationContext( Configuration overrideConfiguration )
    {
        Context base = getBaseContext().createConfigurationContext( overrideConfiguration );
        if( gta != null )
        {
            Context configured = gta.createConfigurationContext( overrideConfiguration );
            return new GtaContext( base, configured, configured.getResources(), 0, appInfo );
        }

        // Without a package context to ask, the override is merged onto the current configuration
        // and a new Resources is built over the same assets and display metrics.
        Configuration merged = new Configuration( res.getConfiguration() );
        merged.updateFrom( overrideConfiguration );
        Resources withOverride = new Resources( res.getAssets(), res.getDisplayMetrics(), merged );
        return new GtaContext( base, null, withOverride, copyTheme, appInfo );
    }
}
