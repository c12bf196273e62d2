/*
 * In this stub, load records the file and default page and resets the zoom, but renders nothing,
 * unlike the library's PDFView; the swipe, double tap, annotation and orientation options are
 * ignored.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

/**
 * Stand-in for the AndroidPdfViewer library's PDFView: a plain View that keeps the loaded file,
 * the current page and the zoom; the fluent configurator's display options are accepted. It
 * renders no pages.
 */
public class PDFView extends View {
    private File mFile;
    private int mCurrentPage;
    private float mZoom = 1f;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public void resetZoom() {
        mZoom = 1f;
        invalidate();
    }

    public File getFile() {
        return mFile;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public float getZoom() {
        return mZoom;
    }

    public class Configurator {
        private final File mConfFile;
        private int mDefaultPage;

        private Configurator(File file) {
            mConfFile = file;
        }

        public Configurator defaultPage(int page) {
            mDefaultPage = page;
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator swipeVertical(boolean vertical) {
            return this;
        }

        public void load() {
            mFile = mConfFile;
            mCurrentPage = mDefaultPage;
            mZoom = 1f;
            invalidate();
        }
    }
}
