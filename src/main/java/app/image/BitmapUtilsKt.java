/*
 * Image helpers for a picked content URI: decode it as a Bitmap, rotate it upright using its EXIF
 * orientation, and crop it to a centred square. Callers would typically chain loadBitmap, then
 * fixOrientation with the same URI, then cropToSquare. Below Android P decoding goes through
 * BitmapFactory and MediaStore; from P on it uses ImageDecoder. loadBitmap and fixOrientation pass
 * any exception through sneakyThrow, so IO failures reach callers unchecked and undeclared.
 */
package app.image;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class BitmapUtilsKt {

    /**
     * Any failure, such as a missing URI, escapes as the original exception and is not wrapped.
     */
    public static final Bitmap loadBitmap(Uri uri, Context context) {
        try {
            Bitmap bitmap;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                try {
                    // First decode with inJustDecodeBounds=true to check dimensions
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    ContentResolver contentResolver = context.getContentResolver();
                    InputStream inputStream = contentResolver.openInputStream(uri);
                    int sampling = 1;
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(inputStream, null, options);
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    // The first decode used up the stream, so the URI is opened again for the real
                    // decode.
                    inputStream = context.getContentResolver().openInputStream(uri);
                    // Calculate inSampleSize
                    int height = options.outHeight;
                    int width = options.outWidth;
                    // Doubles the sample size while both halved dimensions, divided by it, stay at
                    // least 512. Example: 2000x1500 gives halves 1000 and 750; at 1 both are at
                    // least 512, so sampling becomes 2; then 750/2 = 375 stops the loop, giving
                    // inSampleSize 2.
                    if (height > 512 || width > 512) {
                        int halfHeight = height / 2;
                        int halfWidth = width / 2;
                        while (halfHeight / sampling >= 512 && halfWidth / sampling >= 512) {
                            sampling *= 2;
                        }
                    }
                    options.inSampleSize = sampling;
                    options.inJustDecodeBounds = false;
                    BitmapFactory.decodeStream(inputStream, null, options);
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The bitmap returned on this path comes from MediaStore.getBitmap on a fresh
                // stream of the URI.
                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            } else {
                ImageDecoder.Source source = ImageDecoder.createSource(context.getContentResolver(), uri);
                bitmap = ImageDecoder.decodeBitmap(source);
            }
            return bitmap;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static final Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The filter flag smooths the resampling. Rotating by 90 or 270 swaps the width and height
        // of the result.
        return Bitmap.createBitmap(
                source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true
        );
    }

    public static final Bitmap fixOrientation(Context context, Bitmap img, Uri selectedImage) {
        try {
            InputStream input = context.getContentResolver().openInputStream(selectedImage);
            ExifInterface ei;
            // Stream-based EXIF reading is used only above API 23. Below that only a file URI's
            // path can be read; other URIs keep the image as it is.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                ei = new ExifInterface(input);
            } else if (ContentResolver.SCHEME_FILE.equals(selectedImage.getScheme())) {
                ei = new ExifInterface(selectedImage.getPath());
            } else {
                if (input != null) {
                    input.close();
                }
                return img;
            }
            // A missing orientation tag reads as normal, so the image is returned unchanged.
            int orientation = ei.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );
            if (input != null) {
                input.close();
            }
            // Only the three pure rotations are handled; mirrored orientations fall to default and
            // keep the input bitmap.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotateBitmap(img, 90f);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateBitmap(img, 180f);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateBitmap(img, 270f);
                default:
                    return img;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static final Bitmap cropToSquare(Bitmap srcBmp) {
        Bitmap dstBmp;
        // Takes a centred square whose side is the shorter dimension. Example: 400x300 crops from
        // x = 50 to give 300x300, and 300x400 crops from y = 50.
        if (srcBmp.getWidth() >= srcBmp.getHeight()) {
            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    (srcBmp.getWidth() - srcBmp.getHeight()) / 2,
                    0,
                    srcBmp.getHeight(),
                    srcBmp.getHeight()
            );
        } else {
            dstBmp = Bitmap.createBitmap(
                    srcBmp,
                    0,
                    (srcBmp.getHeight() - srcBmp.getWidth()) / 2,
                    srcBmp.getWidth(),
                    srcBmp.getWidth()
            );
        }
        return dstBmp;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The declared RuntimeException return type lets callers write "throw sneakyThrow(e)".
        // Because T is erased, the cast is never checked, so the original exception is thrown
        // unchanged and the method never returns.
        throw (T) thrown;
    }
}
