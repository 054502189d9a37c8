/*
 * Offers the user a choice between saving a photo or audio clip to public storage and sending it
 * to another app, then carries out that choice. shareDialog builds a single-choice dialog and, on
 * OK, routes to a save method or a share method. A save writes into the app-named folder under
 * Pictures or Music and broadcasts to the media scanner. A share writes a copy into Downloads,
 * watermarked for photos, and hands it to an ACTION_SEND chooser. Every destination file gets a
 * fresh random UUID name, and save and share methods report failure by returning false rather than
 * throwing.
 */
package com.drabeza.playkids.talk.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.drabeza.playkids.talk.R;
import com.drabeza.playkids.talk.analytics.PKTAppSessionData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class PKTShareHelper {

    /**
     * Either image or filePath carries the content. When image is non-null it wins in both
     * branches, so filePath is only read when image is null; fileType picks the item labels, the
     * analytics counter and the target for path-based content.
     */
    public static void shareDialog(final Context context, final PKTShareType fileType, final String filePath, final Bitmap image) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Held in a one-element array so the anonymous listeners below can both update and read
        // the same choice. It starts at 0, so pressing OK without touching the list takes the save
        // option.
        final int[] selectedItem = {0};

        CharSequence[] items = null;
        switch (fileType) {
            case PhotoJPEG:
                items = new CharSequence[]{context.getString(R.string.PKT_SHARE_SAVE_PHOTO), context.getString(R.string.PKT_SHARE_PHOTO)};
                break;
            case AudioMP4:
                items = new CharSequence[]{context.getString(R.string.PKT_SHARE_SAVE_AUDIO), context.getString(R.string.PKT_SHARE_AUDIO)};
                break;
            default:
                break;
        }

        // Items are ordered save first and share second, which is what the index-0 check in the OK
        // handler relies on.
        builder.setSingleChoiceItems(items, selectedItem[0], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                selectedItem[0] = i;
            }
        });
        builder.setNegativeButton(context.getString(R.string.Cancel), null);
        builder.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean hasWorked = false;

                //Analytics
                if (fileType == PKTShareType.AudioMP4) {
                    // Counted as soon as OK is pressed, before and regardless of whether the save
                    // or share succeeds; any type other than audio counts as a photo.
                    PKTAppSessionData.audioMomentsSent++;
                } else {
                    PKTAppSessionData.photoMomentsSent++;
                }

                if (selectedItem[0] == 0) {//Save option

                    switch (fileType) {
                        case PhotoJPEG:
                            // A bitmap is compressed to JPEG directly; otherwise the file at
                            // filePath is copied byte for byte.
                            hasWorked = (image != null) ? savePhotoAndShareOnGallery(context, image) : savePhotoAndShareOnGallery(context, filePath);
                            break;
                        case AudioMP4:
                            hasWorked = saveAudioAndShareOnMusic(context, filePath);
                            break;
                        default:
                            break;
                    }

                    // The share branch shows no toast here; its own failures surface only through
                    // callShareIntent's no-app toast or not at all.
                    showToastOfSaveFile(context, fileType, hasWorked);

                } else {//Share option
                    // A non-null bitmap is always shared as a watermarked JPEG, whatever fileType
                    // says.
                    if (image != null) {
                        savePhotoInDownloadsAndCallShareIntent(context, image);
                    } else {
                        saveFileInDownloadsAndCallShareIntent(context, filePath, fileType);
                    }
                }

                dialog.dismiss();
            }
        });

        builder.setTitle(R.string.PKT_SHARE_ITEM);

        builder.show();
    }

    private static void showToastOfSaveFile(Context context, PKTShareType fileType, boolean hasWorked) {
        switch (fileType) {
            case PhotoJPEG:
                Toast.makeText(context, hasWorked ? R.string.PKT_SHARE_SAVE_PHOTO_SUCCESS : R.string.PKT_SHARE_SAVE_PHOTO_FAILED, Toast.LENGTH_SHORT).show();
                break;
            case AudioMP4:
                Toast.makeText(context, hasWorked ? R.string.PKT_SHARE_SAVE_AUDIO_SUCCESS : R.string.PKT_SHARE_SAVE_AUDIO_FAILED, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * Returns false without touching storage when the source path is missing or is a directory,
     * and a copy or scan failure also yields false. On success the copy lands in the app folder
     * under Music and is announced to the media scanner so music apps can list it.
     */
    public static boolean saveAudioAndShareOnMusic(Context context, String originalFilePath) {
        boolean validation;
        File inputFile = new File(originalFilePath);

        validation = (inputFile.exists() && inputFile.isFile());

        if (validation) {
            try {
                File outputFile = createAudioFile(context);
                FileUtils.copyFile(inputFile, outputFile);
                addAudioToMediaScanner(context, outputFile.getAbsolutePath());
            } catch (Exception ex) {
                validation = false;
            }
        }

        return validation;
    }

    /**
     * Same flow as the audio save, but the copy goes to the app folder under Pictures. The source
     * is copied unchanged, so no watermark is added on this path.
     */
    public static boolean savePhotoAndShareOnGallery(Context context, String originalFilePath) {
        boolean validation = false;

        File inputFile = new File(originalFilePath);
        validation = (inputFile.exists() && inputFile.isFile());

        if (validation) {
            try {
                File outputFile = createImageFile(context);
                FileUtils.copyFile(inputFile, outputFile);
                galleryAddPic(context, outputFile.getAbsolutePath());
            } catch (Exception ex) {
                validation = false;
            }
        }

        return validation;
    }

    /**
     * Returns true once the bitmap has been written to a new output file.
     */
    public static boolean savePhotoAndShareOnGallery(Context context, Bitmap bitmap) {
        boolean validation = false;

        try {
            File outputFile = createImageFile(context);
            try {
                FileOutputStream fos = new FileOutputStream(outputFile);

                // Quality 90 on the JPEG scale of 0 to 100; the same setting is used by every JPEG
                // write in this class.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);

                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                // A failed write returns before the media-scanner broadcast, so nothing is
                // announced to the gallery.
                return false;
            }
            galleryAddPic(context, outputFile.getAbsolutePath());
            validation = true;
        } catch (Exception ex) {
        }

        return validation;
    }

    /**
     * The shared copy gets the watermark, and the bitmap passed in is not changed by this. As in
     * the gallery save, a write error returns false and no share intent fires.
     */
    public static boolean savePhotoInDownloadsAndCallShareIntent(Context context, Bitmap bitmap) {
        boolean validation = false;
        try {
            File outputFile = createFileInExternalDownloads(context, PKTShareType.PhotoJPEG);
            try {
                FileOutputStream fos = new FileOutputStream(outputFile);

                // addWaterMark draws onto a new bitmap, and that new bitmap is what gets
                // compressed into the Downloads file.
                addWaterMark(bitmap, R.drawable.water_mark, context).compress(Bitmap.CompressFormat.JPEG, 90, fos);

                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            callShareIntent(context, outputFile, PKTShareType.PhotoJPEG);
            validation = true;
        } catch (Exception ex) {
        }

        return validation;
    }

    public static boolean saveFileInDownloadsAndCallShareIntent(Context context, String originalFilePath, PKTShareType fileType) {
        boolean validation;
        File inputFile = new File(originalFilePath);

        validation = (inputFile.exists() && inputFile.isFile());

        if (validation) {
            try {
                File outputFile;
                // only images can be decoded and watermarked; other files are shared as they are
                if (fileType == PKTShareType.PhotoJPEG) {
                    // The decoded photo is compressed into memory first and written out in one
                    // call. decodeFile returns null for an unreadable image, which makes
                    // addWaterMark throw; that exception and any write error reach the outer catch
                    // and return false. The finally block closes the stream even when the write
                    // fails.
                    Bitmap bitmap = BitmapFactory.decodeFile(originalFilePath);
                    bitmap = addWaterMark(bitmap, R.drawable.water_mark, context);
                    outputFile = createFileInExternalDownloads(context, fileType);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                    byte[] bitmapData = bos.toByteArray();

                    FileOutputStream fos = new FileOutputStream(outputFile);
                    try {
                        fos.write(bitmapData);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } else {
                    outputFile = createFileInExternalDownloads(context, fileType);
                    // Non-photo files, here audio, are copied unchanged into Downloads.
                    FileUtils.copyFile(inputFile, outputFile);
                }

                callShareIntent(context, outputFile, fileType);
            } catch (Exception ex) {
                validation = false;
            }
        }

        return validation;
    }

    private static void callShareIntent(Context context, File outputFile, PKTShareType fileType) {
        String fileMimeType = "*/*";
        switch (fileType) {
            case PhotoJPEG:
                fileMimeType = "image/jpeg";
                break;
            case AudioMP4:
                fileMimeType = "audio/mp4";
                break;
            default:
                break;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(fileMimeType);

        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));

        try {
            // When startActivity throws, for example because no app can handle the chooser, the
            // user gets a toast and the file is still sent to the media scanner. The exception is
            // not rethrown, so the share methods still return true.
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.PKT_SHARE_TITLE)));
        } catch (Exception ex) {//there is no app to perform this intent
            Toast.makeText(context, R.string.PKT_SHARE_NOAPPS, Toast.LENGTH_SHORT).show();
            /*call addAudioToMediaScanner to store audio or image in gallery
            in case of no apps to perform
           */
            addAudioToMediaScanner(context, outputFile.getAbsolutePath());
        }
    }

    /**
     * Creates the app-name folder under Pictures on demand. The loop keeps drawing UUIDs until the
     * name is unused, so the caller never overwrites an existing file.
     */
    private static File createImageFile(Context context) throws Exception {
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getResources().getString(R.string.app_name));

        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        File file = new File(storageDir, "PKT-" + UUID.randomUUID() + ".jpeg");
        while (file.exists()) {
            file = new File(storageDir, "PKT-" + UUID.randomUUID() + ".jpeg");
        }

        return file;
    }

    /**
     * Same scheme as createImageFile, with the Music folder and an .m4a extension.
     */
    private static File createAudioFile(Context context) throws Exception {
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), context.getResources().getString(R.string.app_name));

        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        File file = new File(storageDir, "PKT-" + UUID.randomUUID() + ".m4a");
        while (file.exists()) {
            file = new File(storageDir, "PKT-" + UUID.randomUUID() + ".m4a");
        }

        return file;
    }

    /**
     * The extension follows fileType: PhotoJPEG gives PKT-<uuid>.jpeg and AudioMP4 gives
     * PKT-<uuid>.m4a, in the app-name folder under Downloads.
     */
    private static File createFileInExternalDownloads(Context context, PKTShareType fileType) throws Exception {
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), context.getResources().getString(R.string.app_name));

        String fileTypeStr = "";
        switch (fileType) {
            case PhotoJPEG:
                fileTypeStr = ".jpeg";
                break;
            case AudioMP4:
                fileTypeStr = ".m4a";
                break;
            default:
                break;
        }

        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        File file = new File(storageDir, "PKT-" + UUID.randomUUID() + fileTypeStr);
        while (file.exists()) {
            file = new File(storageDir, "PKT-" + UUID.randomUUID() + fileTypeStr);
        }

        return file;
    }

    /**
     * Broadcasting the file URI asks the media scanner to index it, which makes a saved photo show
     * up in gallery apps. It sends the same broadcast as addAudioToMediaScanner.
     */
    private static void galleryAddPic(Context context, String imagePath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(imagePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    private static void addAudioToMediaScanner(Context context, String audioPath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

        File f = new File(audioPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Scales the watermark resource to the source width with its aspect ratio kept, then draws it
     * flush with the bottom-left corner over a copy of the source. For an 800x600 source and a
     * watermark scaled to 800x200, it is drawn at y = 600 - 200 = 400, covering the bottom third.
     * A watermark taller than the source starts above the top edge and its upper part is cut off.
     */
    public static Bitmap addWaterMark(Bitmap source, int imageWaterMarkId, Context context) {
        Bitmap watermark = BitmapFactory.decodeResource(context.getResources(), imageWaterMarkId);
        watermark = resizeBitmapBasedOnWidth(watermark, source.getWidth());

        Bitmap bmOverlay = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(source, 0, 0, null);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(watermark, 0, source.getHeight() - watermark.getHeight(), paint);

        return bmOverlay;
    }

    /**
     * The new height keeps the aspect ratio: a 200x50 bitmap resized to width 800 gives 50 * 800 /
     * 200 = 200, so the result is 800x200. Both sizes are truncated by the int casts.
     */
    public static Bitmap resizeBitmapBasedOnWidth(Bitmap bit, float width) {
        float oldW = bit.getWidth();
        float newH = bit.getHeight() * width / oldW;
        float newW = width;
        bit = Bitmap.createScaledBitmap(bit, (int) newW, (int) newH, true);
        return bit;
    }

    public enum PKTShareType {
        PhotoJPEG, AudioMP4
    }

}
