/*
 * Decodes the image at the path passed in the intent, then cuts out the centred square. The square
 * is turned upright by its EXIF orientation and scaled so its side is at most OUTPUT_SIZE, and it
 * is shown in an ImageView. If cropSquare yields null, onCreate shows a toast and finishes before
 * any button is wired. Otherwise cropBitmap is kept for the life of the activity and written only
 * when the done view is tapped. save writes a JPEG into a "crop" folder and returns its absolute
 * path; cancel returns RESULT_CANCELED with no data.
 */
package com.bravivio.android.base.activity.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import com.bravivio.android.base.R;
import com.bravivio.android.base.activity.BravivioBaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 裁剪图片：取图片中间的正方形（按拍摄方向摆正，边长最多 OUTPUT_SIZE 像素），显示出来，点“确定”后存为 JPEG 返回。
 * <p>
 * 参数：EXTRA_IMAGE_PATH（String 图片路径）。结果：RESULT_IMAGE_PATH（String 裁剪后的图片路径），setResult(RESULT_OK)。
 */
public class BravivioCropImageActivity extends BravivioBaseActivity {

    public static final String EXTRA_IMAGE_PATH = "EXTRA_IMAGE_PATH";
    public static final String RESULT_IMAGE_PATH = "RESULT_IMAGE_PATH";

    /**
     * Upper bound for the side of the returned square, in pixels. It also steers the power-of-two
     * sample size so that the decoded short side stays at least this large when the source allows.
     */
    private static final int OUTPUT_SIZE = 640;

    /**
     * Set once in onCreate; save reads it without a check, and that holds because onCreate
     * finishes before the done listener exists whenever this is null.
     */
    private Bitmap cropBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_activity_crop_image);

        cropBitmap = cropSquare(getIntent().getStringExtra(EXTRA_IMAGE_PATH));
        if (cropBitmap == null) {
            Toast.makeText(this, "图片读取失败！", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.android_base_imgCrop)).setImageBitmap(cropBitmap);
        findViewById(R.id.android_base_tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.android_base_tvDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // getExternalCacheDir returns null when shared storage is unavailable, so internal cache
        // is the fallback; mkdirs creates missing parents as well.
        File dir = new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(), "crop");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file name is the current time in milliseconds, so each save writes a new file
        // instead of overwriting an earlier crop.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 90 on the 0–100 JPEG scale.
            cropBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // On a failed open the activity stays open with a toast and no result is set, so the
            // user can try again or cancel.
            Toast.makeText(this, "图片保存失败！", Toast.LENGTH_LONG).show();
            return;
        } finally {
            // The stream is closed on every path; a failure while closing does not stop the result
            // from being returned.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        // The caller reads the absolute path under RESULT_IMAGE_PATH from the returned intent.
        Intent result = new Intent();
        result.putExtra(RESULT_IMAGE_PATH, file.getAbsolutePath());
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * @return 图片中间的正方形，边长不超过 OUTPUT_SIZE；读不到时为 null
     */
    private static Bitmap cropSquare(String path) {
        // A null path or a path that is not a regular file gives null, which onCreate turns into a
        // toast and finish.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight and allocates no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The sample doubles while one more halving would still leave the short side at least
        // OUTPUT_SIZE. Example: for 3000x4000, 3000/2=1500 gives 2, 3000/4=750 gives 4, and
        // 3000/8=375 stops, so the short side decodes to about 750. If the bounds could not be
        // read, outWidth is -1 and -1/2 is 0, so the sample stays 1.
        while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= OUTPUT_SIZE) {
            sample *= 2;
        }
        // Fresh options, so inJustDecodeBounds is false and the pixels are actually decoded.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap source = BitmapFactory.decodeFile(path, options);
        if (source == null) {
            return null;
        }
        int side = Math.min(source.getWidth(), source.getHeight());
        Matrix matrix = new Matrix();
        // Only shrinks: a side of 750 gives 640/750≈0.853 and a 640x640 result, while a side of
        // 500 keeps scale 1 and stays 500.
        float scale = side > OUTPUT_SIZE ? (float) OUTPUT_SIZE / side : 1f;
        matrix.postScale(scale, scale);
        // createBitmap applies this matrix to the cut-out region and places the result in its own
        // bounds, so the square comes back already upright; quarter-turn rotations keep it square.
        matrix.postRotate(getRotation(path));
        // The offsets centre the square. Example: 750x1000 gives x offset 0 and y offset
        // (1000-750)/2=125.
        return Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side, matrix, true);
    }

    /**
     * @return 拍摄方向（度）
     */
    private static int getRotation(String path) {
        try {
            // getRotationDegrees maps the EXIF orientation to 0, 90, 180 or 270. A read failure
            // gives 0, which leaves the bitmap as decoded.
            return new ExifInterface(path).getRotationDegrees();
        } catch (IOException e) {
            return 0;
        }
    }
}
