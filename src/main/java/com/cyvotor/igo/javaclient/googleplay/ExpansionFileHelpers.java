package com.cyvotor.igo.javaclient.googleplay;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.Helpers;
import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;

/**
 * Exposes the no-argument file name getters through AndroidGo under string names.
 */
public class ExpansionFileHelpers implements IFunctorCollection {

    /**
     * Returned when the package version can't be read.
     */
    public static final int INVALID_VERSION = -1;

    /**
     * Get the version of the current package.
     * 
     * @param context
     *            Android Context
     * @return The package version code or <code>INVALID_VERSION</code>
     * @see PackageInfo#versionCode
     */
    public static int getVersionCode(Context context) {
        // Stays at -1 when the package lookup fails; the exception is only printed, never thrown.
        int version = INVALID_VERSION;

        try {
            final PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException nameNotFound) {
            nameNotFound.printStackTrace();
        }

        return version;
    }

    /**
     * A configured expansion version of 0 means the package version code is used.
     *
     * @see Helpers#getExpansionAPKFileName, Helpers#generateSaveFileName
     * @param context
     * @param is_main_file
     *            main or patch expansion file
     * @return Full path of the expansion file
     */
    private static String
            getExpansionFileName(Context context, boolean is_main_file)
    {
        // A configured version wins unless it is 0. With play_main_exp_version 0 and versionCode
        // 42, the main name uses 42. If the lookup fails, -1 goes into the name.
        String fileName = Helpers.getExpansionAPKFileName(context, is_main_file,
                    is_main_file
                            ? (Config.play_main_exp_version != 0
                                ? Config.play_main_exp_version : getVersionCode(context))
                            : (Config.play_patch_exp_version != 0
                                ? Config.play_patch_exp_version : getVersionCode(context)));
        // This turns the bare expansion file name into the full save path.
        return Helpers.generateSaveFileName(context, fileName);
    }

    /**
     * @return Full path of the main expansion file
     */
    public static String getMainExpansionFileName(Context context) {
        String full_path_to_main_file =
            getExpansionFileName(context, true);
        Application.D3("ExpansionFileHelpers", "getMainExpansionFileName: "
                + full_path_to_main_file);
        return full_path_to_main_file;
    }
    
    /**
     * @return Full path of the patch expansion file
     */
    public static String getPatchExpansionFileName(Context context) {
        String full_path_to_patch_file =
            getExpansionFileName(context, false);
        Application.D3("ExpansionFileHelpers", "getPatchExpansionFileName: "
                + full_path_to_patch_file);
        return full_path_to_patch_file;
    }
    
    /**
     * Uses the current iGO activity as the Context; this is the variant registered as a functor.
     */
    public String getMainExpansionFileName() {
        return getMainExpansionFileName(Application.getIgoActivity() );
    }

    public String getPatchExpansionFileName() {
        return getPatchExpansionFileName(Application.getIgoActivity());
    }

    @Override
    public void registerFunctors()
    {
        final AndroidGo android_go = AndroidGo.getInstance();
        // The method is named only by a string, so renaming getMainExpansionFileName or
        // getPatchExpansionFileName needs the same change here.
        android_go.registerFunctor("android.googleplay.get_main_exp_filename", this,
                "getMainExpansionFileName");
        android_go.registerFunctor("android.googleplay.get_patch_exp_filename", this,
                "getPatchExpansionFileName");
    }
}
