package com.daldenia.ui;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Drags an ImageView's picture: the finger's travel is added to the given matrix, which is then
 * set as the view's image matrix.
 */
public class Touch implements View.OnTouchListener {
	private final Matrix matrix;
	private float lastX;
	private float lastY;

	public Touch(Matrix matrix) {
		this.matrix = matrix;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
			lastX = event.getX();
			lastY = event.getY();
			((ImageView) v).setImageMatrix(matrix);
			break;
		default:
			break;
		}
		return true;
	}
}
