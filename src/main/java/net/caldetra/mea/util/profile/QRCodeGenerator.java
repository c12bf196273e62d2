package net.caldetra.mea.util.profile;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

import net.caldetra.mea.image.ImageLoader;
import net.caldetra.mea.util.Log;

/**
 * Makes the QR code of a text (the ticket's check-in identifier), caches it as PNG and shows it.
 */
public class QRCodeGenerator {
    private static final String TAG = QRCodeGenerator.class.getSimpleName();
    private static final int SIZE = 512;

    /** Told when the QR code file is written. */
    public interface QrCodeGeneratorListener {
        void onQrCodeGenerated();
    }

    private final QrCodeGeneratorListener mListener;

    public QRCodeGenerator() {
        this(null);
    }

    public QRCodeGenerator(QrCodeGeneratorListener listener) {
        mListener = listener;
    }

    /**
     * Encodes content, writes the PNG to cacheFilePath and shows it in target (may be null).
     * The loader is the caller's image loader; the file is written here directly.
     */
    public void generate(ImageView target, ImageLoader loader, String cacheFilePath, String content) {
        Bitmap bitmap;
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE,
                    Collections.singletonMap(EncodeHintType.MARGIN, 1));
            int[] pixels = new int[SIZE * SIZE];
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            bitmap = Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            Log.e(TAG, "no QR code for '" + content + "': " + e.getMessage());
            return;
        }
        File file = new File(cacheFilePath);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "QR code not cached: " + e.getMessage());
        }
        if (target != null) {
            target.setImageBitmap(bitmap);
        }
        if (mListener != null) {
            mListener.onQrCodeGenerated();
        }
    }
}
