/*
 * Keeps a static registry of application frames and, for each frame, a map from file name to the
 * file's last-modified time at the moment it was recorded. A frame must be registered before
 * recordFileTimestamp stores anything for it, and unregistering a frame drops its recorded files.
 * The lookups scan the maps of all frames to tell whether another frame has recorded a file, or
 * which frame recorded it with the newest time.
 */
package de.fenmedor.gui.util;

import de.fenmedor.gui.layout.IApplicationFrame;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ApplicationFrameUtilities
{
    private final static Logger logger = Logger.getLogger(ApplicationFrameUtilities.class.getPackage().getName());
    /**
     * Registered frames in registration order; the equals check in registerFrame keeps duplicates
     * out.
     */
    private static final List frames = new ArrayList();
    /**
     * Each registered frame maps to its own map from file name to Long.
     */
    private static final Map timestampsByFrame = new HashMap();

    public static void registerFrame(IApplicationFrame frame)
    {
        if (!frames.contains(frame))
        {
            logger.log(Level.FINE, "ApplicationFrameUtilities:adding " + frame);
            frames.add(frame);
            timestampsByFrame.put(frame, new HashMap());
        }
    }

    public static void unregisterFrame(IApplicationFrame frame)
    {
        if (frames.contains(frame))
        {
            logger.log(Level.FINE, "ApplicationFrameUtilities:removing " + frame);
            frames.remove(frame);
            timestampsByFrame.remove(frame);
        }
    }

    public static List getApplicationFrames()
    {
        logger.log(Level.FINE, "ApplicationFrameUtilities:number of frames " + frames.size());
        // Returns the registry list itself, so callers see later registrations and removals.
        return frames;
    }

    public static void recordFileTimestamp(IApplicationFrame frame, String filename)
    {
        // File.lastModified gives 0 for a missing file, so such a file is still recorded, with
        // time 0.
        if (timestampsByFrame.containsKey(frame))
        {
            ((Map)timestampsByFrame.get(frame)).put(filename, new File(filename).lastModified());
        }
    }

    public static boolean isFileOpenInOtherFrame(String filename, IApplicationFrame frame)
    {
        for (Iterator frameIt = timestampsByFrame.keySet().iterator(); frameIt.hasNext(); )
        {
            IApplicationFrame f = (IApplicationFrame)frameIt.next();
            // Skips the given frame by identity, not by equals.
            if (f == frame)
            {
                // don't analyse your own frame
                continue;
            }
            Map timestamps = (Map)timestampsByFrame.get(f);
            for (Iterator tsIt = timestamps.keySet().iterator(); tsIt.hasNext(); )
            {
                String f2 = (String)tsIt.next();
                if (f2.equals(filename))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static IApplicationFrame findLatestFrameForFile(String filename)
    {
        IApplicationFrame foundFrame = null;
        long foundDate = -1;
        for (Iterator frameIt = timestampsByFrame.keySet().iterator(); frameIt.hasNext(); )
        {
            IApplicationFrame f = (IApplicationFrame)frameIt.next();
            Map timestamps = (Map)timestampsByFrame.get(f);
            Long l = (Long)timestamps.get(filename);
            // Strict greater-than keeps the first frame met when times are equal, and HashMap
            // iteration order decides which frame that is.
            if ((l != null) && (l>=0) && l > foundDate)
            {
                foundDate = l;
                foundFrame = f;
            }
        }
        return foundFrame;
    }

    public static Long getFileTimestamp(IApplicationFrame frame, String filename)
    {
        // An unregistered frame gets -1; a registered frame with no entry for the file gets null.
        long result = -1;
        if (timestampsByFrame.containsKey(frame))
        {
            return (Long)((Map)timestampsByFrame.get(frame)).get(filename);
        }
        return result;
    }
}
