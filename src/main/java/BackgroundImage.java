/*
 * Component that paints its bounds either with a solid fill colour or with a bitmap fitted to
 * those bounds. The bitmap comes from a given BitmapImage or from a skin by image id. paint loads
 * and caches the fitted bitmap and reloads it only when the bounds change. getHeight measures how
 * tall the bitmap would be for a given width.
 */
import javax.microedition.lcdui.Graphics;

public final class BackgroundImage extends Component {
	/**
	 * Skin image 200 from the default skin, scaled with mode 1 and anchored at the top-left.
	 */
	public static BackgroundImage DEFAULT_BACKGROUND = new BackgroundImage((short) 200, -1, false, (short) 1, 0);
	public static BackgroundImage shared = null;
	
	private BitmapImage image;
	private short imageId;
	/**
	 * Both -1 and 0 mean no fill, so paint takes the image path.
	 */
	private int fillColor;
	private short mode;
	private boolean fromCache;
	private BitmapImage scaledImage;
	private int alignment;
	
	public static void setShared(BackgroundImage background) {
		shared = background;
	}
	
	/**
	 * Mode stays 0, so the image is drawn unscaled at the anchor given by alignment. A null image
	 * is refused.
	 */
	public BackgroundImage(BitmapImage image, short ignored, int alignment) {
		this.imageId = -1;
		this.fillColor = -1;
		this.fromCache = false;
		this.mode = 0;
		this.alignment = 0;
		if (image == null) {
			throw new IllegalArgumentException();
		}
		this.image = image;
		this.alignment = alignment;
	}
	
	private BackgroundImage(short imageId, int fillColor, boolean fromCache, short mode, int alignment) {
		this.imageId = -1;
		this.fillColor = -1;
		this.fromCache = false;
		this.mode = 0;
		this.alignment = 0;
		this.imageId = imageId;
		this.fillColor = fillColor;
		this.fromCache = fromCache;
		this.mode = mode;
		this.alignment = alignment;
	}
	
	public BackgroundImage(int color) {
		this.imageId = -1;
		this.fillColor = -1;
		this.fromCache = false;
		this.mode = 0;
		this.alignment = 0;
		this.fillColor = color;
	}

	/**
	 * Mode 1 uses the bitmap's own scale, mode 2 uses ImageScaler, and any other mode uses the
	 * bitmap as is. Without a bitmap, the skin chosen by fromCache supplies one. After a first
	 * OutOfMemoryError it tries exactly once more, then returns null.
	 */
	private BitmapImage loadImage(int width, int height, boolean retry) {
		try {
			if (image != null) {
				if (mode == 1) {
					return image.scale(width, height);
				} else if (mode == 2) {
					return ImageScaler.scale(image, width, height);
				}
				// no scaling
				return image;
			}
			if (fromCache) {
				return SkinManager.getInstance().getSkin().getImageWithSize(imageId, width, height, mode);
			} else {
				return SkinManager.getInstance().getDefaultSkin().getImageWithSize(imageId, width, height, mode);
			}
		} catch (OutOfMemoryError error) {
			if (retry) {
				return null;
			}
			// try once more
			return loadImage(width, height, true);
		}
	}
	
	public final void paint(Graphics g) {
		int width = getBounds().getWidth();
		int height = getBounds().getHeight();
		if (fillColor != -1 && fillColor != 0) {
			g.setColor(fillColor);
			g.fillRect(0, 0, width, height);
		} else {
			// A null result leaves scaledImage null, so the next paint retries the load.
			if (scaledImage == null || scaledImage.getHeight() != height || scaledImage.getWidth() != width) { 
				scaledImage = loadImage(width, height, false);
				if (scaledImage == null) {
					return;
				}
			}
			int x = 0;
			int y = 0;
			// Only modes 0 and 2 align: VCENTER or BOTTOM move the anchor point down, and HCENTER
			// or RIGHT move it across.
			if (mode == 0 || mode == 2) {
				if ((this.alignment & Graphics.VCENTER) != 0) {
					y = height / 2;
				} else if ((this.alignment & Graphics.BOTTOM) != 0) {
					y = height;
				}
				if ((this.alignment & Graphics.HCENTER) != 0) {
					x = width / 2;
				} else if ((this.alignment & Graphics.RIGHT) != 0) {
					x = width;
				}
			}
			this.scaledImage.drawAnchored(g, x, y, alignment);
		}
	}

	public final void resize(int width, int height) {
		// will be resized in draw() method
	}

	/**
	 * Other modes defer to Component. For mode 0 the bitmap is loaded at the hint width with
	 * unlimited height, and TOP or BOTTOM alignment adds half again: 40 becomes 60. A failed load
	 * gives 0.
	 */
	public final int getHeight(int hint) {
		int height = 0;
		if (mode != 0) {
			return super.getHeight(hint);
		}
		BitmapImage fitted = null;
		fitted = loadImage(hint, Integer.MAX_VALUE, false);
		height = fitted == null ? 0 : fitted.getHeight();
		if ((this.alignment & Graphics.TOP) != 0 || (this.alignment & Graphics.BOTTOM) != 0) {
			height += height / 2;
		}
		return height;
	}

}
