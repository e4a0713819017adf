/*
 * Shows a QR code for a registration link that carries the user's referral code in Base64.
 * initViews builds the link and passes it to createQrBitmap. That method encodes it with ZXing and
 * paints the module grid into a square bitmap a third of the screen wide. Any exception during
 * this is caught in initViews, which leaves the image view without a bitmap.
 */
package com.zaltemex.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.zaltemex.R;
import com.zaltemex.util.AppUtils;
import com.zaltemex.widget.ActivityHeaderView;

import java.util.Hashtable;

public class MyQRCodeActivity extends BaseFragmentActivity {
	ImageView qrImageView;
	String qrContent;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_my_qr_code);
		initViews();
		initListeners();
	}

	@Override
	protected void initViews() {
		qrContent = "http://www.lender.example/mobile/register.html?u=" + AppUtils.encodeBase64(app.getDataManager().getReferralCode()) ;
		qrImageView = (ImageView) findViewById(R.id.iv_my_qr_code);
		headerView = (ActivityHeaderView) findViewById(R.id.headview_title);
		try {
			Bitmap qrCode = createQrBitmap(qrContent);

			qrImageView.setImageBitmap(qrCode);
		} catch (Exception ex) {
		}
	}

	@Override
	protected void initListeners() {
	}
	
	/**
	 * The size comes from the display: a 1080-pixel-wide screen gives pixsize 360, a 360 by 360
	 * matrix and 129600 pixels. The pixels are stored in row-major order at index y*360+x. Set
	 * modules get the black colour resource; the rest stay 0, which is fully transparent in
	 * ARGB_8888.
	 */
	public  Bitmap createQrBitmap(String content) {
		MultiFormatWriter writer;
		BitMatrix matrix = null;
		Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
		// The UTF-8 character-set hint makes non-ASCII content encode as UTF-8 bytes.
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		int pixsize = 0;
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			pixsize = metrics.widthPixels / 3;
			writer = new MultiFormatWriter();
			matrix = writer.encode(content, BarcodeFormat.QR_CODE, pixsize, pixsize);
		} catch (Exception e1) {
		}
		int[] pixels = new int[pixsize * pixsize];
		for (int y = 0; y < pixsize; y++) {
			for (int x = 0; x < pixsize; x++) {
				if (matrix.get(x, y)) {
					pixels[y * pixsize + x] = getResources().getColor(R.color.black);
				}
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(pixsize, pixsize, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, pixsize, 0, 0, pixsize, pixsize);
		return bitmap;
	}
}
