import javax.microedition.lcdui.Image;

/**
 * Image helpers for the skin and the lists: aspect-preserving fitting and decoding of image bytes.
 */
public final class ImageScaler {

	private ImageScaler() {
	}

	/**
	 * Shrinks the image, keeping its aspect ratio, until it fits in maxWidth x maxHeight. An image
	 * that already fits is returned as it is. Null when the source is null or memory runs out.
	 */
	public static BitmapImage scale(BitmapImage src, int maxWidth, int maxHeight) {
		if (src == null) {
			return null;
		}
		if (src.getWidth() <= maxWidth && src.getHeight() <= maxHeight) {
			// The same instance is returned, not a copy.
			return src;
		}
		return fit(src, maxWidth, maxHeight);
	}

	/**
	 * Scales the image up or down, keeping its aspect ratio, to the largest size that fits in
	 * width x height.
	 */
	public static BitmapImage resize(BitmapImage src, int width, int height) {
		if (src == null) {
			return null;
		}
		// An image already at the target on one side and within it on the other is returned as it
		// is.
		if (src.getWidth() == width && src.getHeight() <= height
				|| src.getHeight() == height && src.getWidth() <= width) {
			return src;
		}
		return fit(src, width, height);
	}

	/**
	 * Decodes PNG (or any format the platform reads) bytes into an image.
	 */
	public static BitmapImage decode(byte[] data) {
		return new BitmapImage(Image.createImage(data, 0, data.length));
	}

	private static BitmapImage fit(BitmapImage src, int maxWidth, int maxHeight) {
		// Longs keep products such as srcHeight * maxWidth from overflowing int. Fitting 320x240
		// into 176x208 gives h = 240 * 176 / 320 = 132, so 176x132.
		final long srcWidth = src.getWidth();
		final long srcHeight = src.getHeight();
		long w = maxWidth;
		long h = srcHeight * maxWidth / srcWidth;
		if (h > maxHeight) {
			h = maxHeight;
			w = srcWidth * maxHeight / srcHeight;
		}
		// Clamped to 1 so a very thin image never scales to zero pixels.
		if (w < 1) {
			w = 1;
		}
		if (h < 1) {
			h = 1;
		}
		return src.scale((int) w, (int) h);
	}

}
