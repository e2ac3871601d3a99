import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/**
 * Timed Alert.
 */
public final class TimedAlert extends Alert implements AlertView {
	
	/** Indicator common to all TimedAlert types. */
	private static Gauge indicatorGauge;
	
	private int indicatorLevel = -1;
	
	static {
		// Non-interactive gauge with maximum 3. copyFrom sets it to 2 or 3 according to the
		// indicator level.
		TimedAlert.indicatorGauge = new Gauge(null, false, -1, 3);
		TimedAlert.indicatorGauge.setLayout(Item.LAYOUT_DEFAULT);
	}
	
	TimedAlert() {
		// A non-breaking space keeps the alert from having an empty text.
		super("\u00a0", null, null, null);
	}
	
	/**
	 * Copies the indicator level, type, text, timeout, title and image. Levels other than 0 and 1
	 * leave the gauge value unchanged, and -1 removes the indicator.
	 */
	synchronized final void copyFrom(final TimedAlert source) {
		this.indicatorLevel = source.indicatorLevel;
		
		switch (this.indicatorLevel) {
		
			case 1: 
				TimedAlert.indicatorGauge.setValue(3); break;
			case 0:
				TimedAlert.indicatorGauge.setValue(2); break;
		
		}
		
		try {
			this.setIndicator(this.indicatorLevel == -1 ? null : TimedAlert.indicatorGauge);
		} catch (final IllegalArgumentException ignored) {
		}
		
		// The text is reset first, so a null source text still replaces the old one.
		this.setString("\u00a0");
		this.setType(source.getType());
		this.setString(source.getString());
		this.setTimeout(source.getTimeout());
		this.setTitle(source.getTitle());
		this.setImage(source.getImage());
	}
	
	private boolean timed = false;
	
	public final boolean isTimed() { return this.timed; }
	
	public final void setTimeout(final int t) {
		super.setTimeout(t);
	}
	
	/** Sets the Alert title. */
	public final void setTitle(final String title) {
		super.setTitle(title);
	}
	
	/**
	 * Shows an error message for 3 seconds.
	 * @param msg message to show
	 */
    public final void showError(final String msg) {
    	this.setType(AlertType.ERROR);
        this.setString(msg);
        super.setTimeout(3000);
        this.timed = true;
    }
    
    /**
	 * Shows an info message for 3 seconds.
	 * @param msg message to show
	 */
    public final void showInfo(final String msg) {
    	this.setType(AlertType.INFO);
        this.setString(msg);
        super.setTimeout(3000);
        this.timed = true;
    }
    
    /**
	 * Shows a confirmation message for 1.5 seconds.
	 * @param msg message to show
	 */
    public final void showConfirmation(final String msg) {
    	this.setType(AlertType.CONFIRMATION);
        this.setString(msg);
        super.setTimeout(1500);
        this.timed = true;
    }
    
    /**
	 * Shows an untyped message until dismissed.
	 * @param msg message to show
	 */
    public final void showStatus(final String msg) {
    	this.setType(null);
        this.setString(msg);
        super.setTimeout(Alert.FOREVER);
        this.timed = false;
    }
    
    /**
	 * Shows a warning message for 3 seconds.
	 * @param msg message to show
	 */
    public final void showWarning(final String msg) {
    	this.setType(AlertType.WARNING);
        this.setString(msg);
        super.setTimeout(3000);
        this.timed = true;
    }
    
    /** More customisable alert. */
    public final synchronized void showWith(final String msg, final int level, final boolean timed, final int duration) {
    	
    	this.setType(null);
        this.setString(msg);
        
        if (timed) {
        	this.setTimeout(duration);
        } else {
        	this.setTimeout(Alert.FOREVER);
        }
        
        this.timed = timed;
        this.indicatorLevel = level;
        
    }
    
    /**
     * Gracefully sets an image and rescales it if it's too large.
     */
	public final void setImage(Image img) {
		DisplayManager dm = DisplayManager.getInstance();
		try {
			if (img != null && dm != null) {
				Display display = dm.getDisplay();
				int maxHeight = display.getBestImageHeight(Display.ALERT);
				int maxWidth = display.getBestImageWidth(Display.ALERT);
				
				BitmapImage source = new BitmapImage(img);
				BitmapImage scaled = ImageScaler.scale(source, maxWidth, maxHeight);
				img = scaled.getImage();
			}
		} catch (Exception e) {
			// Fall back to the unscaled image
		}
		
		super.setImage(img);
	}

}
