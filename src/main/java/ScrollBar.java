/*
 * Draws a vertical scrollbar as one shared component: set and setRange store and clamp the scroll
 * state, and paint reads it. Painting slices one skin image into six vertical ranges whose edges
 * come from skin value 500. Ranges 0 to 2 draw the track over the full height, and ranges 3 to 5
 * draw the thumb, each as a fixed start, a tiled middle and a fixed end. The image is loaded by
 * setImageName, or lazily on the first paint after reset.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Draws scrollbar.
 */
public final
class ScrollBar extends Component
{
	private int position = 0;
	private int max = 1;
	private int visibleSize = 1;
	private boolean visible = true;
	private String imageName;
	private BitmapImage image;

	/**
	 * The constructor is private, so every caller shares this instance and its scroll state
	 * through getInstance.
	 */
	private static ScrollBar instance = new ScrollBar( true, "main_scroll" );

	public static ScrollBar getInstance()
	{
		return ( instance );
	}

	private ScrollBar( boolean create, String imageName )
	{
		this.imageName = imageName;
	}

	/**
	 * Back to the initial state: the "main_scroll" image and an empty range.
	 */
	public final void reset()
	{
		this.imageName = "main_scroll";
		// Clearing the image makes the next paint reload it from the skin.
		this.image = null;
		this.position = 0;
		this.max = 1;
		this.visibleSize = 1;
	}

	public final void setImageName( String imageName )
	{
		this.imageName = imageName;
		// A null or empty name falls back to the main_scroll image, which is loaded here rather
		// than on the next paint.
		if ( null == this.imageName || this.imageName.equals( "" ) )
		{
			image = SkinManager.getInstance().getDefaultSkin().loadImage( "main_scroll" );
		}
		else
			image = SkinManager.getInstance().getDefaultSkin().loadImage( this.imageName );
	}

	/**
	 * Set scroll value and maximum scroll value.
	 * 
	 * @param value value.
	 * @param max   maximum value.
	 */
	public final void setRange( int value, int max )
	{
		set( value, 1, max );
	}

	/**
	 * Set scroll value, size of visible area and maximum scroll value.
	 * 
	 * @param value       value.
	 * @param visibleSize visible items.
	 * @param max         maximum value.
	 */
	public final void set( int value, int visibleSize, int max )
	{
		this.position = value;
		this.max = max;
		this.visibleSize = visibleSize;

		// If the whole range fits, or the position is not positive, the position becomes 0;
		// otherwise it is capped at max - visibleSize, e.g. set(35, 10, 40) stores 30.
		if ( visibleSize > max )
		{
			this.position = 0;
			return;
		}

		if ( this.position <= 0 )
		{
			this.position = 0;
			return;
		}

		if ( this.position >= max - visibleSize )
			this.position = max - visibleSize;
	}

	/**
	 * Gets scroll value.
	 * 
	 * @return position.
	 */
	public final int getPosition()
	{
		return ( position );
	}

	/**
	 * Gets maximum scroll value.
	 * 
	 * @return maximum value.
	 */
	public final int getMax()
	{
		return ( max );
	}

	/**
	 * Gets visible area value.
	 * 
	 * @return visible area value.
	 */
	public final int getVisibleSize()
	{
		return ( visibleSize );
	}

	/**
	 * Get track height.
	 *
	 * @return height of scrollbar's track.
	 */
	public final int getTrackHeight()
	{
		// Adds skin value 508 (default 6) to values 510 and 511, which paint also uses as the x
		// offset for left-to-right and right-to-left layouts.
		return SkinManager.getInstance().getDefaultSkin().getInt( (short) 508, 6 )
			+
			SkinManager.getInstance().getDefaultSkin().getInt( (short) 510, 0 )
			+
			SkinManager.getInstance().getDefaultSkin().getInt( (short) 511, 0 );
	}

	private static int getMinThumbSize( SkinTable skin )
	{
		return ( skin.getInt( (short) 509, 9 ) );
	}

	private void drawSegments( Graphics g, BitmapImage image, int[] cuts, int index, int x, int y, int length )
	{
		// cuts holds (source y, height) pairs; the pair at index is the start range, index+2 the
		// tiled middle, and index+4 the end, and the middle fills whatever start and end leave of
		// length.
		final int startOffset = cuts[ index + 1 ];
		final int endOffset = cuts[ (index + 2 * 2) + 1 ];
		final int middleOffset = length - startOffset - endOffset;
		int posY = y;
		drawRepeated( g, image, cuts, index, x, posY, startOffset );
		posY += startOffset;
		drawRepeated( g, image, cuts, index + 2, x, posY, middleOffset );
		posY += middleOffset;
		drawRepeated( g, image, cuts, index + 2 * 2, x, posY, endOffset );
	}

	private static void drawRepeated( Graphics g, BitmapImage image, int[] cuts, int index, int x, int y, int length )
	{
		final int width = image.getWidth();
		int segmentLength = cuts[ index + 1 ];
		// Tiles the range down from y and clips the last tile, e.g. length 10 with a 4-high range
		// draws 4, 4, then 2.
		while ( length > 0 )
		{
			segmentLength = (segmentLength > length ? length : segmentLength);
			image.drawRegion( g, 0, cuts[ index ], width, segmentLength, x, y );
			y += segmentLength;
			length -= segmentLength;
		}
	}

	public final void paint( Graphics g )
	{
		if ( visible || visibleSize < max )
		{
			int height = getBounds().getHeight();
			final SkinTable r = SkinManager.getInstance().getDefaultSkin();
			int[] boundaries = (int[]) r.get( (short) 500 );
			if ( image == null )
			{
				if ( null == imageName || imageName.equals( "" ) )
				{
					image = r.loadImage( "main_scroll" );
				}
				else
					image = r.loadImage( imageName );
			}
			if ( boundaries == null || image == null )
				return;

			// Turns the six edges into (offset, height) pairs, e.g. {4,8,12,16,20,24} gives ranges
			// at 0, 4, 8, 12, 16 and 20, each 4 high.
			final int[] cuts = new int[]
																{
																0, boundaries[ 0 ],
																boundaries[ 0 ], boundaries[ 1 ] - boundaries[ 0 ],
																boundaries[ 1 ], boundaries[ 2 ] - boundaries[ 1 ],
																boundaries[ 2 ], boundaries[ 3 ] - boundaries[ 2 ],
																boundaries[ 3 ], boundaries[ 4 ] - boundaries[ 3 ],
																boundaries[ 4 ], boundaries[ 5 ] - boundaries[ 4 ],
																};

			final int x = (AppLauncher.isRightToLeft() ? SkinManager.getInstance().getDefaultSkin()
				.getInt( (short) 511, 0 ) : SkinManager.getInstance().getDefaultSkin()
				.getInt( (short) 510, 0 ));

			int y;
			int itemHeight;
			// draw track.
			drawSegments( g, image, cuts, 0, x, 0, height );
			// When everything is visible the thumb fills the track; otherwise its height is
			// proportional, e.g. height 100, visibleSize 10 and max 40 give 25, raised to skin
			// value 509 (default 9) if smaller.
			if ( visibleSize >= max )
			{
				itemHeight = height;
				y = 0;
			}
			else
			{
				// draw slider.
				itemHeight = height * visibleSize / max;
				if ( itemHeight < ScrollBar.getMinThumbSize( r ) )
					itemHeight = ScrollBar.getMinThumbSize( r );
				// At or past the end the thumb sits at the bottom; otherwise y scales the position
				// over the free travel, e.g. position 15 gives 15 * 75 / 30 = 37.
				if ( position + visibleSize >= max )
					y = height - itemHeight;
				else
					y = position * ( height - itemHeight ) / ( max - visibleSize );
			}
			drawSegments( g, image, cuts, 6, x, y, itemHeight );
		}
	}
}
