package com.daldenia.utils;

import android.graphics.Bitmap;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.MedianCutQuantizer;
import com.squareup.gifencoder.UniformQuantizer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes bitmaps as the frames of an animated GIF; the encoding itself is done by
 * com.squareup.gifencoder. The GIF takes the size of the first frame.
 */
public class AnimatedGifEncoder {

	private OutputStream out;
	private GifEncoder encoder;
	private final ImageOptions options = new ImageOptions();
	private int repeat;

	public void start(OutputStream os) {
		out = os;
		encoder = null;
	}

	public void setDelay(int ms) {
		options.setDelay(ms, TimeUnit.MILLISECONDS);
	}

	/**
	 * 1 to 10 keeps the best colours (median cut); a larger number takes a fixed palette, which is
	 * faster.
	 */
	public void setQuality(int quality) {
		options.setColorQuantizer(quality > 10 ? UniformQuantizer.INSTANCE : MedianCutQuantizer.INSTANCE);
	}

	/**
	 * The GIF's loop count: 0 loops for ever.
	 */
	public void setRepeat(int iter) {
		repeat = iter;
	}

	public boolean addFrame(Bitmap frame) {
		int width = frame.getWidth();
		int height = frame.getHeight();
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] &= 0xFFFFFF;
		}
		try {
			if (encoder == null) {
				encoder = new GifEncoder(out, width, height, repeat);
			}
			encoder.addImage(pixels, width, options);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean finish() {
		try {
			if (encoder != null) {
				encoder.finishEncoding();
			}
			out.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
