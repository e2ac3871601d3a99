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
    public static void start()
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
                String extension = null;
                int dotIndex = AlertSoundPlayer.soundPath.lastIndexOf('.');
                if (dotIndex != -1)
                {
                    if (dotIndex >= 4)
                    {
                        // file can contain extra info
                        AlertSoundPlayer.loopSound = AlertSoundPlayer.soundPath.startsWith("half", dotIndex - 4);
                    }
                    // get extension as format
                    extension = AlertSoundPlayer.soundPath.substring(dotIndex + 1);
                }
                if (extension != null)
                {
                    if (extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("mpg") || extension.equalsIgnoreCase("mpeg"))
                    {
                        AlertSoundPlayer.mimeType = "audio/mpeg";
                    }
                    else if (extension.equalsIgnoreCase("mid") || extension.equalsIgnoreCase("midi"))
                    {
                        AlertSoundPlayer.mimeType = "audio/midi";
                    }
                }
        	}
        }
        
        InputStream in = null;
        Player player = null;
        try
        {
            in = getClass().getResourceAsStream(AlertSoundPlayer.soundPath);
            if (in == null)
                return;
            // A null MIME type lets the player try to detect the format.
            player = Manager.createPlayer(in, AlertSoundPlayer.mimeType);
            if (player == null)
                return;
            player.realize();
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null)
                volume.setLevel(100);
            player.prefetch();
            if (AlertSoundPlayer.loopSound)
            {
                player.setLoopCount(2);
            }
            player.start();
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
                if (player != null)
                {
                    player.deallocate();
                    player.close();
                }
            }
            catch (Exception e)
            {
            }
            try
            {
                if (in != null)
                    in.close();
            }
            catch (IOException e1)
            {
            }
            // Cleared in finally so a later alert can start even if playback fails.
            AlertSoundPlayer.playerThread = null;
        }
    }
}
