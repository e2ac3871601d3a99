/*
 * Wraps a non-null MIDP Image and adds drawing helpers plus a nearest-neighbour rescale. The
 * rescale reads the pixels as ARGB and builds a new image from them, returning a fresh wrapper and
 * leaving the source untouched.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapImage
{
    private Image image;

    public BitmapImage(Image img)
    {
        if (img == null)
            throw new IllegalArgumentException("DefaultImage(null)");

        image = img;
    }

    public final int getWidth()
    {
        return image.getWidth();
    }

    public final int getHeight()
    {
        return image.getHeight();
    }

    public final Image getImage()
    {
        return image;
    }

    /**
     * Returns null instead of throwing when the pixel buffers cannot be allocated. Both dimensions
     * must be at least 1.
     */
    public final BitmapImage scale(int toWidth, int toHeight)
    {
        if (toWidth < 1 || toHeight < 1)
            throw new IllegalArgumentException("BitmapImage.scale()" + " with invalid dimensions");

        try
        {
            final int fromWidth = image.getWidth();
            final int fromHeight = image.getHeight();

            // Both buffers hold one ARGB int per pixel, so peak memory is four bytes per source
            // pixel plus four per target pixel.
            final int[] out = new int[toWidth * toHeight];
            final int[] in = new int[fromWidth * fromHeight];
            image.getRGB(in, 0, fromWidth, 0, 0, fromWidth, fromHeight);

            // nearest-neighbour sampling in 16.16 fixed point
            final int SHIFT = 16;
            // Step per target pixel in source pixels, scaled by 65536. Sampling starts half a step
            // in, so each target pixel takes the source pixel nearest its centre. Example: 100
            // wide to 50 wide gives dX 131072 (2.0) and a start sX of 65536 (1.0), so columns 1,
            // 3, ..., 99 are read.
            int dX = (fromWidth << SHIFT) / toWidth;
            int dY = (fromHeight << SHIFT) / toHeight;
            int sY = dY / 2;

            for (int y = 0; y < toHeight; ++y)
            {
                int sX = dX / 2;
                for (int x = 0; x < toWidth; ++x)
                {
                    out[x + y * toWidth] = in[(sX >> SHIFT) + (sY >> SHIFT) * fromWidth];
                    sX += dX;
                }
                sY += dY;
            }

            // Passing true keeps the alpha channel read by getRGB, so transparent pixels stay
            // transparent.
            return new BitmapImage(Image.createRGBImage(out, toWidth, toHeight, true));
        }
        catch (OutOfMemoryError oome)
        {
            return null;
        }
    }

    public final void drawAt(Graphics g, int x, int y)
    {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawAnchored(Graphics g, int x, int y, int anchor)
    {
        g.drawImage(image, x, y, anchor);
    }

    public final void drawRegion(Graphics g,
            int sourceXOffset,
            int sourceYOffset,
            int width,
            int height,
            int destinationX,
            int destinationY)
    {
        g.drawRegion(image,
                         0,
                         sourceYOffset,
                         width,
                         height,
                         0,
                         destinationX,
                         destinationY,
                         Graphics.TOP | Graphics.LEFT);
    }
}
