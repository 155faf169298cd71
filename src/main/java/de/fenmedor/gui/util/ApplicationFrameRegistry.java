/*
 * Keeps one shared static record of application frames and, for each frame, the last-modified time
 * of each file it handled. addFrame and removeFrame keep the frame list and the per-frame time
 * maps in step. A frame must be added before recordFileTime stores anything for it, and
 * findFrameByFile compares those stored times across frames.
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

/**
 * A registry for main windows/application frames
 */
public final class ApplicationFrameRegistry {

    private static final Logger logger = Logger.getLogger(ApplicationFrameRegistry.class.getPackage().getName());

    /**
     * Holds each frame at most once, because addFrame checks contains first.
     */
    private static final List frames = new ArrayList();

    /**
     * maps application frames to a Map containing file names and timestamps <
     * IApplicationFrame, Map <String filename, Long timestamp>
     */
    private static final Map frameFileTimes = new HashMap();

    public static void addFrame(IApplicationFrame frame) {
        if (!frames.contains(frame)) {
            logger.log(Level.FINE, "ApplicationFrameUtilities:adding " + frame);
            frames.add(frame);
            // recordFileTime ignores any frame that lacks this map.
            frameFileTimes.put(frame, new HashMap());
        }
    }

    public static void removeFrame(IApplicationFrame frame) {
        if (frames.contains(frame)) {
            logger.log(Level.FINE, "ApplicationFrameUtilities:removing " + frame);
            frames.remove(frame);
            frameFileTimes.remove(frame);
        }
    }

    public static List getFrames() {
        logger.log(Level.FINE, "ApplicationFrameUtilities:number of frames " + frames.size());
        // Returns the registry's own list, not a copy.
        return frames;
    }

    /**
     * remembers that the given frame has handled that file now.
     */
    public static void recordFileTime(IApplicationFrame frame, String filename) {
        if (frameFileTimes.containsKey(frame)) {
            Map times = (Map) frameFileTimes.get(frame);
            // Stores the file's modification time on disk, not the clock time; a missing file
            // yields 0.
            times.put(filename, new File(filename).lastModified());
        }
    }

    public static IApplicationFrame findFrameByFile(String filename) {
        IApplicationFrame foundFrame = null;
        long foundTime = -1;
        for (Iterator it = frameFileTimes.keySet().iterator(); it.hasNext();) {
            IApplicationFrame w = (IApplicationFrame) it.next();
            Long frameFileTime = (Long) ((Map) frameFileTimes.get(w)).get(filename);
            if (frameFileTime != null && frameFileTime >= 0) {
                long frameTime = frameFileTime.longValue();
                // Only a strictly greater time replaces the pick, so equal times keep the frame
                // the HashMap yields first; times 100 and 250 select the 250 frame.
                if (frameTime > foundTime) {
                    foundFrame = w;
                    foundTime = frameTime;
                }
            }
        }
        return foundFrame;
    }

    /**
     * @return the time when the frame has last handled the given file
     * @see ApplicationFrameRegistry#recordFileTime(IApplicationFrame,
     *      String)
     */
    public static Long getFileTime(IApplicationFrame frame, String filename) {
        long fileTime = -1;
        if (frameFileTimes.containsKey(frame)) {
            // Null when the frame is registered but never recorded this file.
            return (Long) ((Map) frameFileTimes.get(frame)).get(filename);
        }
        // -1 means the frame is not registered.
        return fileTime;
    }
}
