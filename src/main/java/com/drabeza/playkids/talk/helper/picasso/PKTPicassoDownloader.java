/*
 * Supplies Picasso with image bytes through an OkHttp client whose disk cache holds decrypted
 * copies of encrypted images. load looks the request up in the cache first and returns a hit
 * directly. On a miss it fetches from the network, and when PKTPicassoHelper.urlToCryptoKey has a
 * key for the exact url string, it decrypts the body, writes the decrypted bytes into the cache
 * and returns them. addUrlDataToCache writes a local file's bytes under a url the same way, so a
 * later load of that url hits the cache. Cache size defaults to 20% of the volume, clamped between
 * 5 MiB and 1 GiB.
 */
package com.drabeza.playkids.talk.helper.picasso;

import android.content.Context;
import android.net.Uri;
import android.os.StatFs;
import android.util.Log;

import com.drabeza.playkids.talk.helper.PKTEncryptionHelper;
import com.squareup.picasso.Downloader;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.Handshake;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.PKTOKHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.internal.InternalCache;
import com.squareup.okhttp.internal.http.CacheRequest;
import com.squareup.okhttp.internal.http.RealResponseBody;

import okio.Buffer;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** A {@link Downloader} which uses OkHttp to download images. */
public class PKTPicassoDownloader implements Downloader {
  /**
   * 1 GiB, the cap applied by calculateDiskCacheSize.
   */
  private static final int MAX_DISK_CACHE_SIZE = 1024 * 1024 * 1024;
  /**
   * 5 MiB, the floor applied by calculateDiskCacheSize and its fallback when the volume cannot be
   * queried.
   */
  private static final int MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024;
  /**
   * Subdirectory of the application cache directory that holds the OkHttp cache files.
   */
  public static final String PICASSO_CACHE = "pkt-picasso-cache";
  private static final float DISK_AVAILABLE_STORAGE_SHARE_SIZE = 0.2f; //20% of total disk space

  static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 15 * 1000; // 15 s
  static final int DEFAULT_READ_TIMEOUT_MILLIS = 20 * 1000; // 20 s
  static final int DEFAULT_WRITE_TIMEOUT_MILLIS = 20 * 1000; // 20 s

  /**
   * Builds the client with the timeouts above and no cache; the file-based constructors attach one
   * afterwards.
   */
  private static PKTOKHttpClient defaultOkHttpClient() {
    PKTOKHttpClient client = new PKTOKHttpClient();
    client.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    client.setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    client.setWriteTimeout(DEFAULT_WRITE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    return client;
  }

  /**
   * Shared by every method here: load and addUrlDataToCache read and write its cache, and
   * clearDiskCache and shutdown empty or close it.
   */
  private PKTOKHttpClient client;
  
  /**
   * Create new downloader that uses OkHttp. This will install an image cache into your application
   * cache directory.
   */
  public PKTPicassoDownloader(Context context) {
    // Chains to the File constructor, which sizes the cache from the volume holding the default
    // directory.
    this(createDefaultCacheDir(context));
  }

  /**
   * Create new downloader that uses OkHttp. This will install an image cache into the specified
   * directory.
   *
   * @param cacheDir The directory in which the cache should be stored
   */
  public PKTPicassoDownloader(File cacheDir) {
    this(cacheDir, calculateDiskCacheSize(cacheDir));
  }

  /**
   * Create new downloader that uses OkHttp. This will install an image cache into your application
   * cache directory.
   *
   * @param maxSize The size limit for the cache.
   */
  public PKTPicassoDownloader(Context context, long maxSize) {
    this(createDefaultCacheDir(context), maxSize);
  }

  /**
   * Create new downloader that uses OkHttp. This will install an image cache into the specified
   * directory.
   *
   * @param cacheDir The directory in which the cache should be stored
   * @param maxSize The size limit for the cache.
   */
  public PKTPicassoDownloader(File cacheDir, long maxSize) {
    this(defaultOkHttpClient());
    // If the Cache cannot be created, the exception is swallowed and the client keeps working
    // without a cache.
    try {
      client.setCache(new Cache(cacheDir, maxSize));
    } catch (Exception ignored) {
    }
  }

  /**
   * Create new downloader that uses the specified OkHttp instance. A response cache will not be
   * automatically configured.
   */
  public PKTPicassoDownloader(PKTOKHttpClient client) {
    // With a client that has no cache, load finds no cached entry and goes to the network on every
    // call.
    this.client = client;
  }

  protected final OkHttpClient getClient() {
    return client;
  }

  @Override
  public Downloader.Response load(Uri uri, int networkPolicy) throws IOException {
	  
	// no-store keeps OkHttp from caching the network response on its own, so the cache entries are
	// the ones this class writes with cache.put.
	CacheControl.Builder cacheControlBuilder = new CacheControl.Builder();
	cacheControlBuilder.noStore();
	CacheControl cacheControl = cacheControlBuilder.build();
    Request.Builder builder = new Request.Builder().url(uri.toString());

    if (cacheControl != null) {
      builder.cacheControl(cacheControl);
    }

    boolean isDecryptionNeeded = false;
    Request request = builder.build();
    com.squareup.okhttp.Response response = null;
    
    // The cache is consulted by hand before any network call; a hit skips the status check and the
    // decryption below.
    InternalCache cache = client.getInternalCache();
    response = cache != null ? cache.get(request) : null;
    
    if (response == null){
        response = client.newCall(request).execute();
        // Any status of 300 or above fails the load. The body is closed first so the connection is
        // released, and the exception carries the code and message, e.g. "404 Not Found" when the
        // server message is Not Found.
        if (response.code() >= 300) {
            response.body().close();
            throw new Downloader.ResponseException(response.code() + " " + response.message(), networkPolicy,
                  response.code());
        }
    }
    else{
      // Set only on a cache hit.
      isDecryptionNeeded = true;
    }

    int code = response.code();
    ResponseBody body = response.body();

    if (isDecryptionNeeded){
      // Cached entries are returned as stored and flagged as coming from the cache; entries
      // written by this class hold decrypted bytes, so no decryption is repeated.
      return new Downloader.Response(body.byteStream(), true, body.contentLength());
    }
    
    // Only urls registered through PKTPicassoHelper.addCryptoKey, matched by exact string, take
    // the decryption path.
    if (PKTPicassoHelper.urlToCryptoKey.containsKey(uri.toString()))
    {
      byte[] decryptedData;
      com.squareup.okhttp.Response picassoResponse;
      try
      {
        // The whole body is read and decrypted into memory with the stored password before any
        // response is built.
        decryptedData = PKTEncryptionHelper.decryptStreamUsingPassword(body.byteStream(), PKTPicassoHelper.urlToCryptoKey.get(uri.toString()));
  
        //Build network response (no cache response)
        com.squareup.okhttp.Response.Builder networkResponseBuilder = new com.squareup.okhttp.Response.Builder();
        networkResponseBuilder.request(request);
        networkResponseBuilder.protocol(response.protocol());
        Headers.Builder headerBuilder = response.headers().newBuilder();
        // Content-length is replaced with the decrypted size, since the network value describes
        // the encrypted body.
        headerBuilder.set("Content-length", Integer.toString(decryptedData.length));
        networkResponseBuilder.headers(headerBuilder.build());
        networkResponseBuilder.message(response.message());
        networkResponseBuilder.handshake(response.handshake());
        networkResponseBuilder.code(code);
        com.squareup.okhttp.Response decryptedNetworkResponse = networkResponseBuilder.build();
        
        //Build cache response (no network response)
        com.squareup.okhttp.Response.Builder cacheResponseBuilder = new com.squareup.okhttp.Response.Builder();
        cacheResponseBuilder.request(request);
        cacheResponseBuilder.protocol(response.protocol());
        headerBuilder = response.headers().newBuilder();
        headerBuilder.set("Content-length", Integer.toString(decryptedData.length));
        cacheResponseBuilder.headers(headerBuilder.build());
        cacheResponseBuilder.message(response.message());
        cacheResponseBuilder.handshake(response.handshake());
        cacheResponseBuilder.code(code);
        com.squareup.okhttp.Response decryptedNetworkCache = cacheResponseBuilder.build();
        
        // The final response links the two header-only copies above as its network and cache
        // responses and carries the decrypted body.
        com.squareup.okhttp.Response.Builder rb = new com.squareup.okhttp.Response.Builder();
        rb.request(request);
        rb.protocol(response.protocol());
        headerBuilder = response.headers().newBuilder();
        headerBuilder.set("Content-length", Integer.toString(decryptedData.length));
        rb.headers(headerBuilder.build());
        rb.message(response.message());
        rb.networkResponse(decryptedNetworkResponse);
        rb.cacheResponse(decryptedNetworkCache);
        rb.handshake(response.handshake());
        rb.body(response.body());
        // This second body call replaces the first, so the response body is the decrypted bytes.
        rb.body(RealResponseBody.create(body.contentType(), decryptedData));
        rb.code(code);
        picassoResponse = rb.build();
      }
      catch (Exception e)
      {
        // On any decryption or build failure, the network body is closed and the error is rethrown
        // as an IOException, so Picasso sees a failed load.
        try {
          body.close();
        } catch (IOException ignored) {
        }
        throw new IOException("Failed to decrypt", e);
      }
      
      CacheRequest cacheRequest = null;
      if (picassoResponse != null && decryptedData != null)
      {
	    	try {	            
	            //save file on cache
	            cache.remove(request);
	            // put records the response headers and returns a CacheRequest. The decrypted bytes
	            // go into its body sink, and closing that sink commits the entry.
	            cacheRequest = cache.put(picassoResponse);  
	            Buffer buffer = new Buffer();
	            buffer.write(decryptedData);
	            cacheRequest.body().write(buffer, decryptedData.length);
	            cacheRequest.body().close();		
	            	
	    	} catch (Exception ex) {
	    		// A failed cache write is aborted and logged; the decrypted image is still returned.
	    		if (cacheRequest != null) {
	    			cacheRequest.abort();
	    		}
	    		Log.i("DOWNLOADER", "Exception: " + ex.getMessage());
	    	}
      }
      
      // The decrypted bytes are returned with the from-cache flag false, even though a copy was
      // just cached.
      return new Downloader.Response(picassoResponse.body().byteStream(), false, picassoResponse.body().contentLength());
    }
    else{
      // Unencrypted images are streamed straight from the network response, and any cache entry
      // for the request is removed.
      if (cache != null) {
        cache.remove(request);
      }
      return new Downloader.Response(body.byteStream(), false, body.contentLength());
    }
  }
  
  /**
   * Reads the file at cachedPath and caches its bytes under urlToAdd as a synthetic HTTP/1.1 200
   * response typed application/octet-stream, so load returns them from the cache without a network
   * call. Returns true only once the cache entry is committed.
   */
  public boolean addUrlDataToCache(String urlToAdd, String cachedPath){
	  
	  boolean wasAdded = false;
	  com.squareup.okhttp.Response response = null;
	  
	  Request.Builder builder = new Request.Builder().url(urlToAdd);
	  
	    CacheControl cacheControl = null;  

	    if (cacheControl != null) {
	      builder.cacheControl(cacheControl);
	    }
	    
	    Request request = builder.build();
	    
	    //read the cached file
	    byte[] data = null;
	    try {
	    	 // A missing or unreadable file leaves data null, which skips all caching and returns
	    	 // false.
	    	 data = FileUtils.readFileToByteArray(new File(cachedPath));
		} catch (Exception ex) {
			//ignored
		}
	    
	    if (data != null) {
	    	
	            //Build network response (no cache response)
	    		com.squareup.okhttp.Response.Builder networkResponseBuilder = new com.squareup.okhttp.Response.Builder();
		        networkResponseBuilder.request(request);
		        networkResponseBuilder.protocol(Protocol.HTTP_1_1);
		        Headers.Builder headerBuilder = new Headers.Builder();
		        headerBuilder.set("Content-length", Integer.toString(data.length));
		        networkResponseBuilder.headers(headerBuilder.build());
		        networkResponseBuilder.handshake(Handshake.get("", new ArrayList<Certificate>(), new ArrayList<Certificate>()));
		        networkResponseBuilder.message("OK");
		        networkResponseBuilder.code(200);
		        com.squareup.okhttp.Response decryptedNetworkResponse = networkResponseBuilder.build();
		        
		        //Build cache response (no network response)
		        com.squareup.okhttp.Response.Builder cacheResponseBuilder = new com.squareup.okhttp.Response.Builder();
		        cacheResponseBuilder.request(request);
		        cacheResponseBuilder.protocol(Protocol.HTTP_1_1);
		        headerBuilder = new Headers.Builder();
		        headerBuilder.set("Content-length", Integer.toString(data.length));
		        cacheResponseBuilder.headers(headerBuilder.build());
		        cacheResponseBuilder.handshake(Handshake.get("", new ArrayList<Certificate>(), new ArrayList<Certificate>()));
		        cacheResponseBuilder.message("OK");
		        cacheResponseBuilder.code(200);
		        com.squareup.okhttp.Response decryptedNetworkCache = cacheResponseBuilder.build();
		        
		        //Build final response
		        com.squareup.okhttp.Response.Builder rb = new com.squareup.okhttp.Response.Builder();
		        rb.request(request);
		        rb.protocol(Protocol.HTTP_1_1);
		        rb.networkResponse(decryptedNetworkResponse);
		        rb.cacheResponse(decryptedNetworkCache);
		        headerBuilder = new Headers.Builder();
		        headerBuilder.set("Content-length", Integer.toString(data.length));
		        rb.headers(headerBuilder.build());
		        rb.handshake(Handshake.get("", new ArrayList<Certificate>(), new ArrayList<Certificate>()));
		        rb.message("OK");
		        rb.code(200);
		        rb.body(RealResponseBody.create(MediaType.parse("application/octet-stream"), data));
		        response = rb.build();
		        
              CacheRequest cacheRequest = null;
              try {
                // The cache is fetched inside the try, so any failure during the write is caught,
                // aborted if begun, logged, and reported as false.
                InternalCache cache = client.getInternalCache();

              //save file on cache
                if (response != null) {

                 // The old entry is removed first so the file data replaces it.
                 cache.remove(request);
                 cacheRequest = cache.put(response);  
                 Buffer buffer = new Buffer();
                 buffer.write(data);
                 cacheRequest.body().write(buffer, data.length);
                 cacheRequest.body().close();
                 // Success is reported only after closing the sink has committed the entry.
                 wasAdded = true;
                }
              } catch (Exception ex) {
                  if (cacheRequest != null) {
                      cacheRequest.abort();
                  }
                  Log.i("DOWNLOADER", "Add file to cache Exception: " + ex.getMessage());
              }
	     }
	    
	  return wasAdded;
  }
  
  /**
   * Evicts every entry from the disk cache; returns false when the client has no cache or eviction
   * throws.
   */
  public boolean clearDiskCache(){
	  boolean wasCleared = false;
      Cache cache = client.getCache();
      
      if (cache != null) {
          try {
              cache.evictAll();
              wasCleared = true;
          }
          catch (Exception e){
              //ignored
          }
      }      
      
      return wasCleared;
  }

  /**
   * Closes the disk cache when Picasso shuts down; close errors are ignored.
   */
  @Override 
  public void shutdown() {
    Cache cache = client.getCache();
    if (cache != null) {
      try {
        cache.close();
      } catch (IOException ignored) {
      }
    }
  }

  static File createDefaultCacheDir(Context context) {
    // The application context gives the same directory whichever context is passed.
    File cache = new File(context.getApplicationContext().getCacheDir(), PICASSO_CACHE);
    if (!cache.exists()) {
      cache.mkdirs();
    }
    return cache;
  }

  /**
   * Returns a diskCacheSize of 20% of the total disk space, kept between MIN_DISK_CACHE_SIZE and
   * MAX_DISK_CACHE_SIZE.
   */
  static long calculateDiskCacheSize(File dir) {
    // Starts at the 5 MiB floor, which stands if StatFs rejects the path.
    long size = MIN_DISK_CACHE_SIZE;
    try {

      StatFs statFs = new StatFs(dir.getAbsolutePath());
      long totalBlocks = statFs.getBlockCount();
      long blockSize = statFs.getBlockSize();
      // Total blocks times block size gives the volume's total capacity; free space is not
      // considered.
      long available = totalBlocks * blockSize;
      // The float-to-int cast saturates at Integer.MAX_VALUE, so volumes above about 10 GiB yield
      // that value before the 1 GiB cap applies.
      size = (int) (available * DISK_AVAILABLE_STORAGE_SHARE_SIZE);
      
    }
    catch (IllegalArgumentException ignored){
      //default cache size
    }
    // Examples: 64 GiB saturates and is capped to 1 GiB; a 1 GiB volume gives about 204.8 MiB,
    // kept as is; 16 MiB gives 3.2 MiB, raised to 5 MiB.
    return Math.max(Math.min(size, MAX_DISK_CACHE_SIZE), MIN_DISK_CACHE_SIZE);
  }
}
