/*
 * Shows one of two bundled PDF assets, chosen by the "type_from" intent extra: "bid_auto" picks
 * the auto-bid service agreement and its title, while any other value, or none, picks the loan
 * contract. The document opens at page 1 with horizontal swiping and no minimap. The activity
 * registers itself for the draw, load and page-change callbacks, but those methods are empty.
 */
package com.zaltemex.activity;

import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnDrawListener;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;
import com.zaltemex.R;
import com.zaltemex.widget.ActivityHeaderView;

public class PdfViewActivity extends BaseFragmentActivity implements OnPageChangeListener, OnLoadCompleteListener, OnDrawListener {

    private PDFView pdfView;
    private String fromType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pdf_view);
        initViews();
        initListeners();
    }

    @Override
    protected void initViews() {
        fromType=getIntent().getStringExtra("type_from");
        headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
        pdfView = (PDFView) findViewById(R.id.pdf_view);
        // The isEmpty check also covers a missing extra, so equals is never called on null.
        if(!TextUtils.isEmpty(fromType)&&fromType.equals("bid_auto")){
            headerView.setTitle("自动投标服务协议");
            loadPdf("zidongtoubiao.pdf");
        }else{
            headerView.setTitle("借款合同");
            loadPdf("jiekuanhetong.pdf");
        }
    }

    @Override
    protected void initListeners() {

    }

    private void loadPdf(String filename) {
        // The asset name must match a file bundled in the app's assets; this activity handles no
        // load failure itself.
        pdfView.fromAsset(filename)
                .defaultPage(1)
                .onDraw(this)
                .onLoad(this)
                .onPageChange(this)
                .showMinimap(false)
                .swipeVertical(false)
                .enableSwipe(true)
                .load();
    }



    /**
     * Registered through loadPdf, but page changes trigger nothing here, as do the load-complete
     * and draw callbacks below.
     */
    @Override
    public void onPageChanged(int page, int pageCount) {

    }

    @Override
    public void loadComplete(int pageCount) {

    }

    @Override
    public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage) {

    }
}
