/*
 * Prepares iGO's data on first start and after upgrades. It recreates the soft links from the
 * server folder to the SD card, copies raw resources, rebuilds bundled split assets, and unzips
 * the license, content, UI plugin and toolbox archives. RebuildDataDir sets the order: links, the
 * server-folder refresh on upgrade, the sentinel, SD card unpacking, then an optional check that
 * the license, language and voice folders hold files with the expected extensions. Separate entry
 * points remove the old native library on upgrade, handle a factory-reset marker file, and install
 * or remove the gdbserver asset.
 */
package com.cyvotor.igo.javaclient;

import android.content.res.Resources;
import android.widget.Toast;

import com.cyvotor.igo.javaclient.utils.StreamUtility;
import com.cyvotor.igo.javaclient.utils.ZipUtility;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class DataInstaller
{
	private static final String logname = "DataInstaller";

	/**
	 * Throws ImproperContent when the folder holds no file matching the extension list. The
	 * message is the path from its first "iGO" onward, so /mnt/sdcard/iGO/license becomes
	 * iGO/license; when there is no "iGO" it is the full path.
	 */
	static private void checkFolderContent(File folder, String[] extList) throws ImproperContent
	{
		// Header trace
		String extListStr = ",";
		// Builds the trace text by prepending, so [a, b] yields "b,a," once the leading comma is
		// dropped; it is only logged.
		for (int i = 0 , c = extList.length; i < c; ++i)
			extListStr = "," + extList[i] + extListStr;
		extListStr = extListStr.substring(1);
		Application.D5(logname, String.format("checkFolderContent(%s, [%s])", folder, extListStr));
		int fileCount = StreamUtility.getFileList(folder, extList).length;
		if (fileCount == 0)
		{
			int igoStart = folder.getAbsolutePath().indexOf("iGO");
			String shortName;
			if (igoStart >= 0)
				shortName = folder.getAbsolutePath().substring(igoStart);
			else
				shortName = folder.getAbsolutePath();
			throw new ImproperContent(shortName);
		}
	}

	public static void RebuildLibDir(Resources resources, boolean isUpgrade)
	{
		if (isUpgrade)
		{
			// delete lib
			File lib = new File(Config.serverFolder + "libigo_jni.so");
			// Runs only on upgrade; a failed delete, such as for a missing file, is silently
			// ignored.
			if (lib.delete())
				Application.D3(logname, "Deleted old version of libigo_jni.so");
		}
	}

	/**
	 * Unpack IOExceptions are returned, not thrown, so callers can carry on with partly unpacked
	 * data. Exceptions from the folder check are thrown, and a stored unpack error is thrown in
	 * their place.
	 */
	public static Exception RebuildDataDir(Resources resources, boolean isUpgrade) throws Exception
	{
		Application.D5(logname, "entering RebuildDataDir()");
		if (Config.check_for_dead_links)
		{
			recreateSoftLinks(resources, false);
		}
		// A single empty extension, used for the SD card folder check.
		String extensionFolders[] =
		{
			""
		}; 
		// Without an SD card folder none of the steps below can run, so the missing folder is
		// reported as a content error.
		if (Config.sdcardDir == null)
			throw new ImproperContent("/sdcard/iGO");
		if (Config.check_folders_after_rebuild)
			checkFolderContent(new File(Config.sdcardDir), extensionFolders);
		if (isUpgrade)
		{
			// Upgrade work runs before SD card unpacking, so the recreated links and server files
			// are in place when the archives are extracted.
			NNG.intParams[NNG.INTPARAM_DELETEPRL] = 1;
			RebuildDataDir_serverFolder(resources);
		}
		if (isUpgrade)
			StreamUtility.copyRawResource(resources, R.raw.sentinel,
											Config.serverFolder + "sentinel.txt");
		// Prepare the different folders
		File license = new File(Config.serverFolder + "license");
		File lang = new File(Config.serverFolder + "content/lang");
		File voice = new File(Config.serverFolder + "content/voice");
		File plugin = new File(Config.serverFolder + Config.ux_plugin_folder);
		Exception unpackError;
		try
		{
			RebuildDataDir_SDCard(resources, isUpgrade, license, lang, voice, plugin);
			unpackError = null;
		}
		catch (IOException e)
		{
			unpackError = e;
		}
		// The folder check runs even after an unpack failure; if it fails too, the stored unpack
		// error is thrown instead of the check's exception.
		try
		{
			if (Config.check_folders_after_rebuild)
			{
				checkFolderContent(license, Config.extlist_license);
				checkFolderContent(lang, Config.extlist_lang);
				checkFolderContent(voice, Config.extlist_voice);
			}
		}
		catch (Exception e)
		{
			if (unpackError != null)
				throw unpackError;
			else
				throw e;
		}
		Application.D4(logname, "exiting RebuildDataDir()");
		return unpackError;
	}

	public static boolean checkLink(String path)
	{
		// File.exists follows symbolic links, so a dangling link counts as missing.
		return new File(path).exists();
	}

	public static boolean recreateSoftlink(String dst, String link, boolean isUpgrade)
	{
		// Outside an upgrade, the link is left alone when the target does not exist or the link
		// already resolves. Otherwise, and always on upgrade, NNG.RecreateSoftlink is called and
		// its result is returned.
		return !isUpgrade
				&& (!new File(dst).exists() || checkLink(link))
				|| NNG.RecreateSoftlink(dst, link);
	}

	private static void recreateSoftLinks(Resources resources, boolean isUpgrade) throws IOException
	{
		if (!recreateSoftlink(Config.sdcardDir, "android_linked_root", isUpgrade))
		{
			throw new IOException("android_linked_root");
		}
		// Each folder is linked under its own name. For "content", a configured content_folder
		// replaces the SD card path as the target. Any failure aborts, with the folder name as the
		// message.
		for (String folder : new String[] { "content", "license", "debug" })
		{
			String src = Config.sdcardDir + folder;
			if (folder == "content" && Config.content_folder != null)
				src = Config.content_folder;
			if (!recreateSoftlink(src, folder, isUpgrade))
				throw new IOException(folder);
		}
		if (Config.install_to_sd)
		{
			String src = Config.sdcardDir + Config.ux_plugin_folder;
			if (!(NNG.RecreateSoftlink(src, Config.ux_plugin_folder)))
				throw new IOException(Config.ux_plugin_folder);
		}
		for (String fileSrc : Config.assets_to_install)
		{
			// Asset names use underscores for dots, so an entry data.bin is read from the asset
			// data_bin.
			String asset = fileSrc.replace('.', '_');
			// On SD card installs the file is linked from the SD card; otherwise it is rebuilt in
			// the server folder whenever the asset is bundled.
			if (Config.install_to_sd)
			{
				if (!(recreateSoftlink(Config.sdcardDir + fileSrc, fileSrc, isUpgrade)))
					throw new IOException(fileSrc);
			}
			else if (resources.getAssets().list(asset).length != 0)
			{
				Application.D3(logname, "creating " + fileSrc);
				StreamUtility.unsplitAsset(resources, asset, Config.serverFolder + fileSrc);
			}
		}
	}

	private static void RebuildDataDir_serverFolder(Resources resources)
			throws IOException
	{
		// Passing true forces every link to be recreated, not only the dead ones.
		recreateSoftLinks(resources, true);
		
		String audiodirpath = Config.serverFolder + "audio";
		Application.D5(logname, "audiodirpath: " + audiodirpath);
		// The audio folder is removed entirely on upgrade.
		StreamUtility.deleteRecursive(new File(audiodirpath));

		// copy sys.txt to server directory
		StreamUtility.copyRawResource(resources, R.raw.sys, Config.serverFolder + "sys.txt");

		// copy sync_files.ini to server directory for the sync tool and toolbox
		if (Config.is_synctool || Config.is_toolbox)
		{
			StreamUtility.copyRawResource(resources, R.raw.sync_files,
					Config.serverFolder + "sync_files.ini");
		}

		// delete old tahoma
		String oldTahoma = Config.serverFolder + "tahoma.ttf";
		String oldTahomaSD = Config.sdcardDir + "tahoma.ttf";
		Application.D3(logname, "deleting tahoma");
		if (new File(oldTahoma).delete())
		{
			Application.D3(logname, "deleted " + oldTahoma);
		}
		if (new File(oldTahomaSD).delete())
		{
			Application.D3(logname, "deleted " + oldTahomaSD);
		}

		// delete old fonts
		String oldFrutti = Config.serverFolder + "FrutigerOTS.ttf";
		String oldFruttiNext = Config.serverFolder + "FrutigerNextCom-Regular.ttf";
		Application.D3(logname, "deleting frutti");
		if (new File(oldFrutti).delete())
		{
			Application.D3(logname, "deleted " + oldFrutti);
		}
		if (new File(oldFruttiNext).delete())
		{
			Application.D3(logname, "deleted " + oldFruttiNext);
		}

		Application.D3(logname, "creating kuka_logger, monkey");
		StreamUtility.copyRawResource(resources, R.raw.kuka_logger,
				Config.serverFolder + "kuka_logger.txt");
		StreamUtility.copyRawResource(resources, R.raw.monkey, Config.serverFolder + "monkey.txt");
		
		
		if (Config.getBool("interface", "vfont_enabled", false))
		{
			Application.D3(logname, "creating vfonts");
			
			StreamUtility.unsplitAsset(resources, "tahoma_vfont", Config.serverFolder
					+ "tahoma.vfont");
			StreamUtility.unsplitAsset(resources, "tahomabd_vfont", Config.serverFolder
					+ "tahomabd.vfont");
		}

		// A comma-separated list of extra files, each rebuilt from the asset whose name has dots
		// turned to underscores: "a.dat,b.bin" installs a_dat as a.dat and b_bin as b.bin in the
		// server folder. An empty setting installs nothing.
		String assets = Config.getString("android", "additional_assets", "");
		if (assets.length() > 0)
		{
			String[] toInstall = assets.split(",");
			for (String fileSrc : toInstall)
			{
				String tarPath = Config.serverFolder + fileSrc;
				String ident = fileSrc.replace('.', '_');
				Application.D3(logname, "creating" + tarPath);
				StreamUtility.unsplitAsset(resources, ident, tarPath);
			}
		}
	}

	private static void RebuildDataDir_SDCard(Resources resources,
			boolean isUpgrade, File license, File lang, File voice,
			File plugin) throws IOException
	{
		// Contents of the bundled zips, used to decide whether unpacking is needed
		Map<String, Map<String, Long>> contentsOfZips = Application.getContentsOfZips(resources);

		if (Config.install_to_sd)
			for (String fileSrc : Config.assets_to_install)
			{
				String tarPath = Config.sdcardDir + fileSrc;
				String ident = fileSrc.replace('.', '_');
				// An asset is rebuilt on upgrade or when its target file is missing, and only when
				// the asset is bundled.
				if ((isUpgrade || !(new File(tarPath).exists()))
						&& (resources.getAssets().list(ident).length != 0))
				{
					Application.D3(logname, "creating " + tarPath);
					StreamUtility.unsplitAsset(resources, ident, tarPath);
				}
			}
		// unzip license
		if (resources.getAssets().list("license_zip").length != 0
				&& (isUpgrade
						|| StreamUtility.getFileList(license, Config.extlist_license).length == 0
						|| ZipUtility.unzipNeeded(contentsOfZips.get("license.zip"), Config.serverFolder + "license/")))
		{
			Application.D3(logname, "creating license/");
			File license_zip = new File(Config.sdcardDir + "license.zip");
			StreamUtility.unsplitAsset(resources, "license_zip", license_zip.getPath());
			try
			{	
				if (!(Config.install_to_sd))
				{
					ZipUtility.unzip(license_zip.getPath(), "", Config.serverFolder + "license/");
				}
				else
				{
					ZipUtility.unzip(license_zip.getPath(), "", Config.sdcardDir + "license/");
				}
			}
			finally
			{
				license_zip.delete();
			}

		}
		// unzip content
		if (resources.getAssets().list("content_zip").length != 0 && (isUpgrade
				|| StreamUtility.getFileList(lang, Config.extlist_lang).length == 0
				|| StreamUtility.getFileList(voice, Config.extlist_voice).length == 0
				|| ZipUtility.unzipNeeded(contentsOfZips.get("content.zip"), Config.serverFolder + "content/")))
		{
			Application.D3(logname, "creating content/");
			File content_zip = new File(Config.sdcardDir + "content.zip");
			StreamUtility.unsplitAsset(resources, "content_zip", content_zip.getPath());
			try
			{
				if (!(Config.install_to_sd))
				{
					ZipUtility.unzip(content_zip.getPath(), "", Config.serverFolder + "content/");
				}
				else
				{
					ZipUtility.unzip(content_zip.getPath(), "", Config.sdcardDir + "content/");
				}
			}
			finally
			{
				content_zip.delete();
			}
		}
		// unzip ui plugins
		String plugin_root = Config.serverFolder + Config.ux_plugin_folder + "/";
		if (resources.getAssets().list("ui_plugins_zip").length != 0 && (isUpgrade
						|| StreamUtility.getFileList(plugin, Config.extlist_plugins).length == 0
						|| ZipUtility.unzipNeeded(contentsOfZips.get("ui_plugins.zip"), plugin_root)))
		{
			Application.D3(logname, "creating ui plugins");
			// The plugin zip's temporary location is configurable: either the server folder or the
			// SD card.
			boolean temp_in_server = Config.getBool("android", "temp_files_in_server_folder", false);
			String path = (temp_in_server ? Config.serverFolder : Config.sdcardDir) + "ui_plugins.zip";
			boolean clear_folder_before = Config.getBool("android", "clear_ux_folder_before_install", true);
			StreamUtility.unsplitAsset(resources, "ui_plugins_zip", path);
			// Validate if zip can be located
			File plugins_zip = new File(path);
			// Extraction is skipped if the rebuilt zip cannot be found.
			if (plugins_zip.exists())
			{
				try
				{
					createFolder(plugin_root);
					if (clear_folder_before)
					{
						// Clearing is on by default, so files from an older plugin set do not
						// remain next to the new ones.
						deleteFolderContent(plugin_root);	
					}					
					ZipUtility.unzip(path, "", plugin_root);
				}
				finally
				{
					plugins_zip.delete();
				}				
			}
		}
		// unzip resources.zip for toolbox
		if (Config.is_toolbox && resources.getAssets().list("resources_zip").length != 0 && (isUpgrade
						|| ZipUtility.unzipNeeded(contentsOfZips.get("resources.zip"), Config.serverFolder + "resources/")))
		{
			Application.D3(logname, "creating resources/");
			File resources_zip = new File(Config.sdcardDir + "resources.zip");
			StreamUtility.unsplitAsset(resources, "resources_zip", resources_zip.getPath());
			try
			{
				if (!(Config.install_to_sd))
				{
					ZipUtility.unzip(resources_zip.getPath(), "", Config.serverFolder);
				}
				else
				{
					ZipUtility.unzip(resources_zip.getPath(), "", Config.sdcardDir);
				}
			}
			finally
			{
				resources_zip.delete();
			}
		}
	}
	private static void createFolder(String folderPath)
	{			
		try
		{
			File folder = new File(folderPath);
			// Failures are logged, not thrown; mkdirs leaves existing folders unchanged.
			folder.mkdirs();
		}
		catch (Exception e)
		{
			Application.D2(logname, "Unable to create folder: " + folderPath, e);
		}			
	}
	
	private static void deleteFolderContent(String folderPath)
	{		
		File folder = new File(folderPath);
		if(folder.exists())
		{
			// Removes direct children only; File.delete fails on non-empty subfolders, which are
			// left in place.
			for(File file : folder.listFiles())
				file.delete();
		}		
	}


	public static void checkFactoryReset(final IgoActivity activity)
	{
		// Names a marker file whose presence requests a reset; a null path disables the check.
		String factoryResetPath = Config.getString("android", "factory_reset", Config.def_factory_reset);
		if (factoryResetPath != null)
		{
			File factoryReset = new File(Config.translatePath(factoryResetPath));
			if (factoryReset.exists()) 
			{
				if (activity != null)
				{
					activity.runOnUiThread(new Runnable()
					{
						public void run()
						{
							Toast toast = Toast.makeText(activity, R.string.factory_reset, Toast.LENGTH_LONG);
							toast.show();
						}
					});
				}
				Application.D3(logname, "iGO factory reset by " + factoryResetPath);
				// The marker is deleted first, so the reset happens once, and then the save folder
				// is wiped. The toast is posted to the UI thread and is shown only when an
				// activity is given.
				factoryReset.delete();
				StreamUtility.deleteRecursive(new File(Config.serverFolder + "save"));
			}
		}		
	}
	public static void unpackDebugger(Resources resources)
	{
		String assetName = "gdbserver";
		String path = Config.serverFolder + assetName;
		File ancientRelic = new File(path);
		try
		{
			if(resources.getAssets().list(assetName).length != 0)
			{
				Application.D3(logname, "creating " + assetName);
				StreamUtility.unsplitAsset(resources, assetName, path);
				// Marks the rebuilt binary as executable and waits for chmod to finish before
				// returning.
				Runtime.getRuntime().exec(new String[] { "chmod", "755", path }).waitFor();
			}
			else if (ancientRelic.exists())
			{
				Application.D3(logname, "deleting " + assetName);
				ancientRelic.delete();
			}
		}
		catch (Exception e)
		{
			Application.D2(logname, "unpackDebugger", e);
		}			
	}

}
