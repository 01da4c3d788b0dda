package com.daldenia.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A shown picture's image matrix, copied when the picture is handed on; only the matrix is read.
 */
public class Image {
	private final Matrix matrix;

	public Image(Bitmap bitmap, Matrix matrix) {
		this.matrix = new Matrix(matrix);
	}

	public Matrix getMatrix() {
		return matrix;
	}
}
