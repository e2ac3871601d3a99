import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the SMS alert sound clip in its own thread.
 */
final public class AlertSoundPlayer implements Runnable
{
    /**
     * resource path of the alert sound clip.
     */
    private static String soundPath = "no SMS alert sound clip";

    /**
     * mime type of the SMS event alert sound.
     */
    private static String mimeType = null;

    /**
     * incase we were forced to play the alert twice.
     */
    private static boolean loopSound = false;

    /**
     * multiple messages will trigger this, we must make sure alerts are not
     * played while there is one.
     */
    private static Thread playerThread = null;

    /**
     * starts the player thread unless one is already running.
     */
    public static void start3()
    {
        // started already?
        if (AlertSoundPlayer.playerThread != null)
            return;

        // create a sound player
        AlertSoundPlayer.playerThread = new Thread(new AlertSoundPlayer());
        AlertSoundPlayer.playerThread.start();
    }

    /**
     * public constructor.
     * 
     */
    public AlertSoundPlayer()
    {
        // parameterless constructor
    }

    /*
     * Plays the sound in a thread.
     */
    public final void run()
    {
        if (AlertSoundPlayer.mimeType == null)
        {
        	// The path and type are resolved only once; mimeType stays null for unknown
        	// extensions, so resolution is tried again on every call.
        	if (AlertSoundPlayer.mimeType == null)
        	{
        		// load value from Resources
        		AlertSoundPlayer.soundPath = AppContext.getString((short) 200);
        		// determine the MIME type to play from the extension
                String vcb = null;
                int dotIndex = AlertSoundPlayer.soundPath.lastIndexOf('.');
                if (dotIndex != -1)
                {
                    if (dotIndex >= 4)
                    {
                        // file can contain extra info
                        AlertSoundPlayer.loopSound = AlertSoundPlayer.soundPath.startsWith("half", dotIndex - 4);
                    }
                    // get extension as format
                    vcb = AlertSoundPlayer.soundPath.substring(dotIndex + 1);
                }
                if (vcb != null)
                {
                    if (vcb.equalsIgnoreCase("mp3") || vcb.equalsIgnoreCase("mpg") || vcb.equalsIgnoreCase("mpeg"))
                    {
                        AlertSoundPlayer.mimeType = "audio/mpeg";
                    }
                    else if (vcb.equalsIgnoreCase("mid") || vcb.equalsIgnoreCase("midi"))
                    {
                        AlertSoundPlayer.mimeType = "audio/midi";
                    }
                }
        	}
        }
        
        InputStream va = null;
        Player vbn = null;
        try
        {
            va = getClass().getResourceAsStream(AlertSoundPlayer.soundPath);
            if (va == null)
                return;
            // A null MIME type lets the player try to detect the format.
            vbn = Manager.createPlayer(va, AlertSoundPlayer.mimeType);
            if (vbn == null)
                return;
            vbn.realize();
            VolumeControl vd = (VolumeControl) vbn.getControl("VolumeControl");
            if (vd != null)
                vd.setLevel(100);
            vbn.prefetch();
            if (AlertSoundPlayer.loopSound)
            {
                vbn.setLoopCount(2);
            }
            vbn.start();
            // wait about 4.5 secs
            try
            {
                // Sleeping keeps the player open while the clip plays; it is closed after the
                // sleep.
                Thread.sleep(4500);
            }
            catch (InterruptedException ex)
            {
            }
        }
        catch (Exception e)
        {
            // no sound on this platform
        }
        finally
        {
            // close everything
            try
            {
                if (vbn != null)
                {
                    vbn.deallocate();
                    vbn.close();
                }
            }
            catch (Exception e)
            {
            }
            try
            {
                if (va != null)
                    va.close();
            }
            catch (IOException e1)
            {
            }
            // Cleared in finally so a later alert can start even if playback fails.
            AlertSoundPlayer.playerThread = null;
        }
    }
}
