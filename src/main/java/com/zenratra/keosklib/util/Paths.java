package com.zenratra.keosklib.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class Paths {
	
	/**
	 * The type of the path, e.g. External Storage Root, covers, magazine, etc.
	 *
	 */
	public enum PathType{
		/**
		 * The external storage root, e.g. /mnt/scard
		 */
		EXTERNAL_STORAGE_ROOT,
		/**
		 * The app root, i.e. the app-specific external files directory
		 */
		APP_ROOT,
		/**
		 * Covers folder inside the app root
		 */
		COVERS,
		/**
		 * Magazine folder of a single magazine inside the app root
		 */
		MAGAZINE,
		/**
		 * Magazine index folder inside the magazine folder
		 */
		MAG_INDEX,
		/**
		 * Magazine thumbnail folder inside the magazine folder
		 */
		MAG_THUMBNAILS,
		/**
		 * SMArticle word/block path inside the magazine folder
		 */
		MAG_ARTICLE_VIEWER,
	}
	
	public static class MediaNotMountedException extends Exception{
		private static final long serialVersionUID = 1L;

		public MediaNotMountedException(){
			super("External storage is not mounted. Cannot read/write files.");
		}
	}
	
	/**
	 * returns the directory for the given filetype including the media's external Storage directory
	 * @param context
	 * @param pathType
	 * @param magId
	 * @return
	 * @throws MediaNotMountedException
	 */
	public static final String getPath(Context context, PathType pathType, String magId) throws MediaNotMountedException{
		// Checked before anything else, so a null context is reported as unmounted media rather
		// than a NullPointerException.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || context == null) {
			throw new MediaNotMountedException();
		}
		// getExternalFilesDir can return null even when the state reports mounted, so it is
		// checked separately.
		if (context.getExternalFilesDir(null) == null){
			// the external files dir may be null
			throw new MediaNotMountedException();
		}
		
		// the base is the app-specific external files
		String path = context.getExternalFilesDir(null).getAbsolutePath();
		
		// we have some special case: the external storage -> in this case return without adding anything else
		if (PathType.EXTERNAL_STORAGE_ROOT.equals(pathType)){
			// Returns the shared storage root, not the app directory, and ignores magId.
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		
		switch (pathType) {
		case APP_ROOT:
			break;
		case COVERS:
			path += File.separator + "covers";
			break;
		case MAGAZINE:
			// magId is inserted as is, so a null magId yields "magazine_null". MAG_INDEX,
			// MAG_THUMBNAILS and MAG_ARTICLE_VIEWER are subfolders of this same folder.
			path += File.separator + "magazine_" + magId;
			break;
		case MAG_INDEX:
			path += File.separator + "magazine_" + magId + File.separator + "index";
			break;
		case MAG_THUMBNAILS:
			path += File.separator + "magazine_" + magId + File.separator + "thumbnail";
			break;
		case MAG_ARTICLE_VIEWER:
			path += File.separator + "magazine_" + magId + File.separator + "articles";
			break;
		default:
			break;
		}
		return path;
	}
	
	/**
	 * creates a folder on the given path
	 * if it does not exist or creates the folders among the path
	 * Also it adds a .nomedia file to the folder so, that nothing will be in the media lib
	 * @param path
	 * @return
	 */
	public static final File createFolder(String path){
		File downloadFolder = new File(path);
		if (!downloadFolder.exists()){
			// The result of mkdirs is not checked; if creation fails, the .nomedia step below
			// throws IOException, which is caught and only logged.
			downloadFolder.mkdirs();
		}
		File noMedia;
		// Avoids a doubled separator when path already ends with one.
		if (path.endsWith(File.separator)){
			noMedia = new File(path + ".nomedia");
		} else {
			noMedia = new File(path + File.separator + ".nomedia");
		}
		try {
			if (!noMedia.exists()){
				noMedia.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return downloadFolder;
	}
	
	/**
	 * Deletes all files and folders under path. Also removes child directories.
	 *
	 * @param magDir
	 */
	public static final void deleteFilesAndFolders(File magDir){
		if (magDir.isDirectory()) {
	        // listFiles() returns null when the directory cannot be read, which would throw here.
	        // Children are removed first because a non-empty directory cannot be deleted.
	        for (File child : magDir.listFiles()) {
	        	deleteFilesAndFolders(child);
	        }
	    }
	    // Failures of delete are ignored, so part of the tree may remain.
	    magDir.delete();
	}
	
	/**
	 * Returns the number of non-hidden files in the given folder
	 * @param folder
	 * @return
	 */
	public static final int getFolderContentCount(File folder){
		FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return !name.startsWith(".");
				}
			};

		// Files starting with "." are skipped, including the .nomedia marker that createFolder
		// adds. Returns 0 for a null folder or one that cannot be listed.
		return folder != null && folder.list(filter) != null ? folder.list(filter).length : 0;
	}
	
}
