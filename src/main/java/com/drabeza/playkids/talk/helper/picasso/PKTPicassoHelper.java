package com.drabeza.playkids.talk.helper.picasso;

import android.content.Context;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PKTPicassoHelper {

	/**
	 * Each instance is built on first request and kept for the process; only the Context of that
	 * first call is used.
	 */
	private static Picasso picassoDefault, picassoPKTGeneral, picassoAvatar;
	private static PKTPicassoDownloader pktPicassoDownloader;
	/**
	 * The map is read by PKTPicassoDownloader.load on Picasso's threads, keyed by the exact url
	 * string that Picasso loads.
	 */
	public static Map<String, String> urlToCryptoKey = Collections.synchronizedMap(new HashMap<String, String>());

	public static Picasso getDefaultPicasso(Context context) {
		if (picassoDefault == null)
		{
			picassoDefault = new Picasso.Builder(context).build();
		}
		return picassoDefault;
	}
	
	public static Picasso getPicassoAvatar(Context context) {
		if (picassoAvatar == null)
		{
			// The avatar and general instances are separate Picasso objects with their own memory
			// caches, but they share one downloader and disk cache.
			picassoAvatar = new Picasso.Builder(context).downloader(getPKTPicassoDownloader(context)).build();
		}
		return picassoAvatar;
	}
	
	public static Picasso getPicassoPKTGeneral(Context context) {
		if (picassoPKTGeneral == null)
		{
			picassoPKTGeneral = new Picasso.Builder(context).downloader(getPKTPicassoDownloader(context)).build();
		}
		return picassoPKTGeneral;
	}
	
	public static void clearMemoryCache(Picasso picasso) {
		PicassoTools.clearCache(picasso);
	}
	  
	/**
	 * Maps the url to a crypto key to indicate that the file at that url should be decrypted using the given key
	 * @param url url of the file that is encrypted
	 * @param cryptoKey key used to encrypt the file
	 */
	public static void addCryptoKey(String url, String cryptoKey){
	  // The first key registered for a url wins; later calls for the same url are ignored.
	  synchronized (urlToCryptoKey) {
	    if (!urlToCryptoKey.containsKey(url)) {
	      urlToCryptoKey.put(url, cryptoKey);
	    }
	  }
	}
	
	public static boolean addUrlDataToCache(Context context, String urlToAdd, String cachedPath){
		// This goes through the shared downloader, so the added entry is visible to both the
		// avatar and the general instances.
		return getPKTPicassoDownloader(context).addUrlDataToCache(urlToAdd, cachedPath);
	}
	
	public static boolean clearDiskCache(Context context){
		return getPKTPicassoDownloader(context).clearDiskCache();
	}
	
	private static PKTPicassoDownloader getPKTPicassoDownloader(Context context){
		
		if (pktPicassoDownloader == null)
			pktPicassoDownloader = new PKTPicassoDownloader(context);
		
		return pktPicassoDownloader;
	}
}
