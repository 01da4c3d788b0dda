package com.daldenia.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A shown picture with a copy of the image matrix it was shown with.
 */
public class Image {
	private final Bitmap bitmap;
	private final Matrix matrix;

	public Image(Bitmap bitmap, Matrix matrix) {
		this.bitmap = bitmap;
		this.matrix = new Matrix(matrix);
	}

	public Matrix getMatrix() {
		return matrix;
	}
}
