/*
 * Stand-in for the PDFView of the android-pdfview library, which no package registry serves:
 * a plain placeholder. fromAsset(asset) gives a configurator whose load() opens the asset,
 * counts its pages (PdfRenderer on a cache copy if that works, else "/Type /Page" occurrences),
 * shows page 1 when PdfRenderer can render it (else a white page with the asset name) and reports
 * to the listeners. The default page and the swipe and minimap options are accepted and not used.
 */
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.View;

import com.joanzapata.pdfview.listener.OnDrawListener;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private String assetName;
    private Bitmap page;
    private OnDrawListener drawListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromAsset(String asset) {
        return new Configurator(asset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if (page != null) {
            float scale = (float) getWidth() / page.getWidth();
            canvas.drawBitmap(page, null, new Rect(0, 0, getWidth(), (int) (page.getHeight() * scale)), paint);
        } else if (assetName != null) {
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(14 * getResources().getDisplayMetrics().density);
            canvas.drawText(assetName, 16, 16 + paint.getTextSize(), paint);
        }
        if (drawListener != null) {
            // The view's width and height and page 1 are always passed, where the library passes
            // the shown page's size and number.
            drawListener.onLayerDrawn(canvas, getWidth(), getHeight(), 1);
        }
    }

    private void load(String asset, OnPageChangeListener pageChange, OnLoadCompleteListener loadComplete, OnDrawListener draw) {
        byte[] data;
        // Reading, rendering and the listener calls all run synchronously inside load(), where the
        // library decodes in a background task and calls onLoad afterwards.
        try {
            InputStream in = getContext().getAssets().open(asset);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            data = out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        assetName = asset;
        drawListener = draw;
        page = null;
        int count = 0;
        try {
            File copy = new File(getContext().getCacheDir(), asset);
            FileOutputStream fos = new FileOutputStream(copy);
            fos.write(data);
            fos.close();
            PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY));
            count = renderer.getPageCount();
            if (count > 0) {
                PdfRenderer.Page p = renderer.openPage(0);
                Bitmap bm = Bitmap.createBitmap(p.getWidth(), p.getHeight(), Bitmap.Config.ARGB_8888);
                bm.eraseColor(Color.WHITE);
                p.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                p.close();
                page = bm;
            }
            renderer.close();
        } catch (Throwable t) {
            // PdfRenderer 不可用（如无原生库）：下面按文本计数
        }
        if (count <= 0) {
            Matcher m = Pattern.compile("/Type\\s*/Page(?![A-Za-z])")
                    .matcher(new String(data, StandardCharsets.ISO_8859_1));
            while (m.find()) {
                count++;
            }
        }
        invalidate();
        if (loadComplete != null) {
            loadComplete.loadComplete(count);
        }
        if (pageChange != null) {
            // Page 1 is reported whatever defaultPage was given.
            pageChange.onPageChanged(1, count);
        }
    }

    public class Configurator {

        private final String asset;
        private OnPageChangeListener pageChange;
        private OnLoadCompleteListener loadComplete;
        private OnDrawListener draw;

        Configurator(String asset) {
            this.asset = asset;
        }

        public Configurator defaultPage(int defaultPage) {
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            pageChange = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            loadComplete = listener;
            return this;
        }

        public Configurator onDraw(OnDrawListener listener) {
            draw = listener;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator swipeVertical(boolean swipeVertical) {
            return this;
        }

        public Configurator showMinimap(boolean showMinimap) {
            return this;
        }

        public void load() {
            PDFView.this.load(asset, pageChange, loadComplete, draw);
        }
    }
}
