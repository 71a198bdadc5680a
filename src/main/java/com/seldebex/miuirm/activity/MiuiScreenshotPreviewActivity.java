/*
 * Pages through the screenshot links of the MiuiBean passed in the intent, one image at a time,
 * with Prev and Next buttons or left and right swipes. The layout is wrapped in an invisible
 * gesture overlay whose strokes are matched against a gesture library from a raw resource, and the
 * two named gestures call the same methods as the buttons. index is the shared position: the
 * button methods move it and then call onResume, which shows the image at index and enables or
 * disables the buttons at either end.
 */
package com.seldebex.miuirm.activity;

import android.app.Activity;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.seldebex.miuirm.Logger;
import com.seldebex.miuirm.R;
import com.seldebex.miuirm.bean.MiuiBean;
import com.seldebex.miuirm.util.DrawableManager;

import java.util.ArrayList;

public class MiuiScreenshotPreviewActivity extends Activity implements
		GestureOverlayView.OnGesturePerformedListener {

	Button btnPrev;
	Button btnNext;

	private GestureLibrary gestureLibrary;

	private MiuiBean miuiBean = null;
	ImageView imgView = null;
	int index = 0;

	DrawableManager dManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GestureOverlayView gestureOverlayView = new GestureOverlayView(this);
		View inflate = getLayoutInflater().inflate(R.layout.screenshot, null);
		gestureOverlayView.addView(inflate);
		// A fully transparent colour and setGestureVisible(false) hide the drawn stroke while it
		// is still recognized.
		gestureOverlayView.setGestureColor(Color.parseColor("#00000000"));
		gestureOverlayView.setGestureVisible(false);
		gestureOverlayView.addOnGesturePerformedListener(this);
		gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);

		setContentView(gestureOverlayView);
		// Gestures can only be matched after load(), which onGesturePerformed depends on having
		// run here.
		gestureLibrary.load();

		imgView = (ImageView) inflate.findViewById(R.id.preview);
		miuiBean = (MiuiBean) getIntent().getExtras().getSerializable(
				"miuiBean");

		dManager = new DrawableManager(this);
		btnPrev = (Button) inflate.findViewById(R.id.miui_prev);
		btnNext = (Button) inflate.findViewById(R.id.miui_next);
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		ArrayList<Prediction> predictions = gestureLibrary.recognize(gesture);

		if ((null != predictions) && (predictions.size() > 0)) {
			// Only the first prediction is used, with no minimum score.
			Prediction bestPrediction = predictions.get(0);

			String predictionName = bestPrediction.name;
			if ("dx2sx".equals(predictionName)) {
				btnNext(null);
			} else if ("sx2dx".equals(predictionName)) {
				btnPrev(null);
			} else {
				if (Logger.isDebugMode()) {
					Toast.makeText(this, "Invalid gesture: " + predictionName,
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(this, "Gesture not recognized", Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Needs a non-empty image list and an index inside it; the button methods keep index
		// within 0 to size - 1.
		imgView.setImageDrawable(dManager.fetchDrawable(miuiBean
				.getImageList().get(index)));

		int size = miuiBean.getImageList().size();
		btnPrev.setEnabled(true);
		btnNext.setEnabled(true);
		if (index == 0) {
			btnPrev.setEnabled(false);
		}
		// With a single image index 0 is also size - 1, so both buttons end up disabled.
		if (index == size - 1) {
			btnNext.setEnabled(false);
		}
	}

	public void btnPrev(View v) {
		index--;
		// Stepping below 0 puts index back to 0 without reloading, so a swipe on the first image
		// leaves the screen unchanged.
		if (index >= 0) {
			onResume();
		} else {
			// not more documents
			index = 0;
		}
	}

	public void btnNext(View v) {
		index++;

		int size = miuiBean.getImageList().size();
		if (index >= size) {
			// not more documents
			index = size - 1;
		} else {
			onResume();
		}
	}
}
