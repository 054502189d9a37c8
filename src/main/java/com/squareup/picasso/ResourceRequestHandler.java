/*
 * Picasso request handler that decodes bitmaps from app resources, matched by a nonzero resource
 * id or an android.resource URI, and reports them as loaded from disk.
 */
package com.squareup.picasso;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

/** Fetches bitmap from local resources. */
class ResourceRequestHandler extends RequestHandler {
  private final Context context;

  ResourceRequestHandler(Context context) {
    this.context = context;
  }

  @Override public boolean canHandleRequest(Request data) {
    return data.resourceId != 0 || "android.resource".equals(data.uri.getScheme());
  }

  @Override public Result load(Request request, int networkPolicy) throws IOException {
    Resources res = Utils.getResources(context, request);
    int id = Utils.getResourceId(res, request);
    return new Result(decodeResource(res, id, request), Picasso.LoadedFrom.DISK);
  }

  private static Bitmap decodeResource(Resources resource, int id, Request data) {
    final BitmapFactory.Options options = createBitmapOptions(data);
    // When the options call for sampling, a first decode reads only the image dimensions, so
    // calculateInSampleSize can pick a sample size from the target size before the real decode
    // below.
    if (requiresInSampleSize(options)) {
      BitmapFactory.decodeResource(resource, id, options);
      calculateInSampleSize(data.targetWidth, data.targetHeight, options, data);
    }
    return BitmapFactory.decodeResource(resource, id, options);
  }
}
