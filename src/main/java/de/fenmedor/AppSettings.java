/*
 * Stores user interface, window and licence settings in one of two stores, chosen on every call by
 * whether settingsDocument is null. With no document, the accessors use the java.util.prefs user
 * node of Customization's package, and licence values use the node of LicenceStatus's package.
 * Otherwise they read through XmlSettings from the document, and each setter writes its value
 * under settingsElement and then saves the whole document to settingsFile at once. Getters and
 * setters are paired only by the key string they share, so renaming a key on one side leaves the
 * stored value unreachable. getFrameBounds and saveFrameBounds round trip window geometry, falling
 * back to a centred default size when the stored bounds are absent or do not fit the screen.
 */
package de.fenmedor;

import de.fenmedor.methods.licence.util.CipherUtil;
import de.fenmedor.util.XmlSettings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

import org.jdesktop.swingx.ConnectionProfile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * All members are static, so the chosen store is process-wide; the three settings fields act as
 * one switch that the accessors test before each read or write.
 */
public class AppSettings {

    /**
     * Used only by setLicenceFenmedorKey, which logs at FINE level.
     */
    private static final Logger logger = Logger.getLogger(AppSettings.class.
            getPackage().getName());
	// Without a settings document all values are kept in the user preferences.
	static Element settingsElement;
	/**
	 * Null selects the preferences store; every accessor except getColor tests it on each call, so
	 * assigning it redirects all later reads and writes at once.
	 */
	static Document settingsDocument;
	/**
	 * Written by XmlSettings.save after every setter in document mode, so it has to be set
	 * whenever settingsDocument is.
	 */
	static File settingsFile;

	/**
	 * Reads only the preferences node, even when a settings document is set. The stored text goes
	 * through Color.decode, which accepts forms such as "#FF0000" or "0xFF0000"; a missing key or
	 * text that fails to parse yields defaultColor.
	 */
	public static Color getColor(String key, Color defaultColor) {
		String colorString = Preferences.userNodeForPackage(
				Customization.class).get(key, null);
		Color color = null;
		if (colorString != null) {
			// Any exception from decoding is swallowed, so a malformed stored value falls back to
			// the default instead of reaching the caller.
			try {
				color = Color.decode(colorString);
			} catch (Exception e) {
			}
		}
		return color != null ? color : defaultColor;
	}

    /**
     * Calculates the Bounds of the Frame from the Preferences and if this can
     * not be done from default values which depend on the actual screen size
     *
     * @return the Rectangle for the Bounds of the Frame
     */
    public static Rectangle2D getFrameBounds() {
        // Integer.MIN_VALUE marks a missing preference: a missing x or y then fails the x < 0 or y
        // < 0 test below, and a missing width or height fails the under-100 test, so the default
        // bounds are used.
        int x = Integer.MIN_VALUE;
        int y = Integer.MIN_VALUE;
        int width = Integer.MIN_VALUE;
        int height = Integer.MIN_VALUE;

		if (settingsDocument == null) {
			Preferences prefs = Preferences
					.userNodeForPackage(Customization.class);
			x = prefs.getInt("Frame.XPos", x);
			y = prefs.getInt("Frame.YPos", y);
			width = prefs.getInt("Frame.Width", width);
			height = prefs.getInt("Frame.Height", height);
		} else {
			// The XML store holds doubles, because saveFrameBounds writes String.valueOf of a
			// double such as "100.0"; they are truncated back to int here.
			x = (int) XmlSettings.getDouble(settingsDocument, "Frame.XPos");
			y = (int) XmlSettings.getDouble(settingsDocument, "Frame.YPos");
			width = (int) XmlSettings.getDouble(settingsDocument, "Frame.Width");
			height = (int) XmlSettings.getDouble(settingsDocument, "Frame.Height");
		}

        // Stored bounds are rejected when they extend past the primary screen size or either side
        // is under 100 pixels. Example: on a 1920x1080 screen, x=1000 with width=1000 gives 2000 >
        // 1920, so the defaults are used.
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();

        //TODO: this does not work with multiple monitors
        if (x < 0 || y < 0 || x + width > screenSize.width ||
				y + height > screenSize.height ||
                width < 100 ||
                height < 100) {
            // there is no initial Bounds specified or the initial Bounds are
            // too small or too big
            Dimension2D d = computeDefaultFrameSize(screenSize);
            // Centres the default size: on 1920x1080 the default 1240x992 gives
            // x=(1920-1240)/2=340 and y=(1080-992)/2=44.
            x = (int)((screenSize.width - d.getWidth()) / 2.0);
            y = (int)((screenSize.height - d.getHeight()) / 2.0);
            width = (int)d.getWidth();
            height = (int)d.getHeight();
        }
        return new Rectangle(x, y, width, height);
    }

    /**
     * Starts from a fixed width, narrowed when MainUtilities reports Windows Vista, and cuts it to
     * 90% of the screen width if it does not fit. The height is then 4/5 of the width, capped the
     * same way. Example: on a 1024x768 screen, 1240 exceeds 1024, so the width becomes 921 (921.6
     * truncated) and the height 921*4/5=736, which fits under 768.
     */
    private static Dimension2D computeDefaultFrameSize(Dimension screenSize) {
        // wide enough for the widest tool bar, the simulation's with the process features (about
        // 1225 pixels in the cross-platform look)
        int width = 1240;
        if (MainUtilities.isWindowsVista()) {
            width = 1100;
        }
        if (width > screenSize.width) {
            width = (int)(screenSize.width * 0.9f);
        }
        // Multiplying before dividing keeps integer precision, e.g. 1100*4/5=880.
        int height = width * 4 / 5;
        if (height > screenSize.height) {
            height = (int)(screenSize.height * 0.9f);
        }
        return new Dimension(width, height);
    }

    /**
     * Save the Bounds of the Frame in the Preferences
     *
     * @param frame the Frame
     */
    public static void saveFrameBounds(JFrame frame) {
        // The maximized state is not part of these values; it is stored separately through
        // setMaximized.
        Point2D location = frame.getLocation();
        Dimension dimension = frame.getSize();

		if (settingsDocument == null) {
			Preferences prefs = Preferences
					.userNodeForPackage(Customization.class);
			// The preferences branch truncates each value to int, while the XML branch keeps the
			// double text; getFrameBounds truncates that text on reading, so both stores round
			// trip to the same integers.
			prefs.putInt("Frame.XPos", (int) location.getX());
			prefs.putInt("Frame.YPos", (int) location.getY());
			prefs.putInt("Frame.Width", (int) dimension.getWidth());
			prefs.putInt("Frame.Height", (int) dimension.getHeight());
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"Frame.XPos", String.valueOf(location
                            .getX()));
			XmlSettings.setValue(settingsDocument, settingsElement,
					"Frame.YPos", String.valueOf(location
                            .getY()));
			XmlSettings.setValue(settingsDocument, settingsElement,
					"Frame.Width", String.valueOf(dimension
                            .getWidth()));
			XmlSettings.setValue(settingsDocument, settingsElement,
					"Frame.Height", String.valueOf(dimension
                            .getHeight()));
			// One save after all four values, so the file is written once per call rather than
			// once per key.
			XmlSettings.save(settingsFile, settingsDocument);

		}
	}

    /**
     * Every setter in this class follows this pattern in document mode: set the value under
     * settingsElement, then save the whole document to settingsFile immediately, so each call
     * costs a file write.
     */
    public static void setMaximized(boolean maximized) {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class).putBoolean(
					"frameMaximized", maximized);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"frameMaximized", String.valueOf(maximized));
			XmlSettings.save(settingsFile, settingsDocument);
		}
	}

    /**
     * @return whether the frame is maximized when invoked
     */
	public static boolean isMaximized() {
		// The default for a missing key depends on the store: false from preferences, but true
		// from the XML document because of the hasValue check below.
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(Customization.class)
					.getBoolean("frameMaximized", false);
		} else {
			// hasValue is tested first so that an absent entry gets an explicit true instead of
			// whatever getBoolean yields for a missing key.
			boolean exists = XmlSettings.hasValue(settingsDocument,
					"frameMaximized");
			if (!exists) {
				return true;
			}
			return XmlSettings.getBoolean(settingsDocument,
					"frameMaximized");
		}
	}

    /**
     * Sets whether annotations should be enabled.
     */
    public static void setAnnotationsEnabled(boolean annotationsEnabled) {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class).putBoolean(
					"enableAnnotations", annotationsEnabled);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"enableAnnotations",
					String.valueOf(annotationsEnabled));
			XmlSettings.save(settingsFile, settingsDocument);
		}
	}

    /**
     * Returns <code>true</code> if annotations are enabled. By default they
     * are, so <code>true</code> will be returned unless they have been
     * explicitly disabled using {@link #setAnnotationsEnabled(boolean)}
     */
	public static boolean isEnableAnnotations() {
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(Customization.class)
					.getBoolean("enableAnnotations", true);
		} else {
			// Same absent-key handling as isMaximized; here it agrees with the preferences default
			// of true.
			boolean exists = XmlSettings.hasValue(settingsDocument,
					"enableAnnotations");
			if (!exists) {
				return true;
			}
			return XmlSettings.getBoolean(settingsDocument,
					"enableAnnotations");
		}
	}

	/**
	 * Writes the showIssues key that isShowIssues reads; both must keep the same key string.
	 */
	public static void setShowIssues(boolean b) {
		if (settingsDocument == null) {
			Preferences
					.userNodeForPackage(Customization.class)
					.putBoolean("showIssues", b);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"showIssues", String.valueOf(b));
			XmlSettings.save(settingsFile, settingsDocument);
		}
    }

	/**
	 * The preferences default is the empty string; the XML branch returns XmlSettings.getValue's
	 * result for a missing key as it is, unlike getFindDialogSettings.
	 */
	public static String getUserLanguage() {
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(
					Customization.class).get("userLanguage", "");
		} else {
			return XmlSettings.getValue(settingsDocument, "userLanguage");
		}
	}

    public static String getFindDialogSettings() {
        String s = "";
		if (settingsDocument == null) {
			s = Preferences.userNodeForPackage(Customization.class).get(
					"find_dialog_settings", "");
			return s;
		} else {
			s = XmlSettings.getValue(settingsDocument, "find_dialog_settings");
			// Null or empty text from the XML store is mapped to "", so callers get a non-null
			// string in both modes.
			if (s == null || s.length() == 0) {
				return "";
			} else {
		        return s;
		    }
		}
    }

    public static void setFindDialogSettings(String s) {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class).put(
					"find_dialog_settings", s);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"find_dialog_settings", s);
			XmlSettings.save(settingsFile, settingsDocument);
		}
    }

	public static void setUserLanguage(String language) {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class).put(
					"userLanguage", language);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"userLanguage", language);
			XmlSettings.save(settingsFile, settingsDocument);
		}
	}

    /**
     * The preferences branch returns -1 for a missing key.
     */
    public static int getMinimalDaysInFirstWeek() {
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(Customization.class).getInt("minimalDaysInFirstWeek", -1);
		} else {
			// Math.max raises any value below -1 to -1, so both stores report such a value the
			// same way as the preferences default.
			return Math.max(XmlSettings.getInt(settingsDocument, "minimalDaysInFirstWeek"), -1);
		}
    }

    public static void setMinimalDaysInFirstWeek(int n) {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class).putInt("minimalDaysInFirstWeek", n);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"minimalDaysInFirstWeek", String.valueOf(n));
			XmlSettings.save(settingsFile, settingsDocument);
		}
    }

    public static int getFirstDayOfWeek() {
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(Customization.class).getInt("", -1);
		} else {
			// Raised to no less than -1, as in getMinimalDaysInFirstWeek.
			return Math.max(XmlSettings.getInt(settingsDocument, ""), -1);
		}
    }

    public static void setFirstDayOfWeek(int n) {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class).putInt("", n);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"", String.valueOf(n));
			XmlSettings.save(settingsFile, settingsDocument);
		}
    }

    /**
     * Defaults to true in both stores: the preferences default and the hasValue check below agree.
     */
    public static boolean isToggleArrowLabels() {
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(Customization.class).getBoolean("toggleArrowLabels", true);
		} else {
			boolean exists = XmlSettings.hasValue(settingsDocument,
					"toggleArrowLabels");
			if (!exists) {
				return true;
			}
			return XmlSettings.getBoolean(settingsDocument,
					"toggleArrowLabels");
		}
    }

    public static void setToggleArrowLabels(boolean b) {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class).putBoolean(
					"toggleArrowLabels", b);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"toggleArrowLabels", String.valueOf(b));
			XmlSettings.save(settingsFile, settingsDocument);
		}
    }

    /**
     * The XML branch has no hasValue check, so a missing entry gives whatever
     * XmlSettings.getBoolean returns rather than an explicit default.
     */
    public static boolean isShowIssues() {
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(Customization.class)
					.getBoolean("showIssues", false);
		} else {
			return XmlSettings.getBoolean(settingsDocument,
					"showIssues");
		}
    }

    public static void setShowMiniGuidance(boolean b) {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class).putBoolean(
					"showMiniGuidance", b);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"showMiniGuidance", String.valueOf(b));
			XmlSettings.save(settingsFile, settingsDocument);
		}
    }

    /**
     * @return whether the mini guidance should be shown.
     */
	public static boolean isShowMiniGuidance() {
		// Defaults to true in both stores, through the preferences default and the hasValue check.
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(Customization.class)
					.getBoolean("showMiniGuidance", true);
		} else {
			boolean exists = XmlSettings.hasValue(settingsDocument,
					"showMiniGuidance");
			if (!exists) {
				return true;
			}
			return XmlSettings.getBoolean(settingsDocument,
					"showMiniGuidance");
		}
	}

    /**
     * The user name and serial number are passed through CipherUtil.convertBase64 with true before
     * storing, and their getters call it with false on the stored text. The property code is
     * stored as given. All three go to the LicenceStatus preferences node, apart from the
     * Customization node used by the other settings.
     */
    public static void saveLicence(String userName, String serialNumber, String propertyCode) {
		serialNumber = CipherUtil.convertBase64(serialNumber, true);
		userName = CipherUtil.convertBase64(userName, true);
		if (settingsDocument == null) {
			Preferences prefs = Preferences
					.userNodeForPackage(LicenceStatus.class);
			prefs.put("licenceUserName", userName);
			prefs.put("licenceSerialNumber", serialNumber);
			prefs.put("licencePropertyCode", propertyCode);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"licenceUserName", userName);
			XmlSettings.setValue(settingsDocument, settingsElement,
					"licenceSerialNumber", serialNumber);
			XmlSettings.setValue(settingsDocument, settingsElement,
					"licencePropertyCode", propertyCode);
			// One save covers all three licence values.
			XmlSettings.save(settingsFile, settingsDocument);
		}
	}

    /**
     * Reads the stored text and returns convertBase64(value, false) of it; in preferences mode a
     * missing key gives "" as the input.
     */
    public static String getLicenceUserName() {
		String value = "";
		if (settingsDocument == null) {
			value = Preferences.userNodeForPackage(LicenceStatus.class).get(
					"licenceUserName", "");
		} else {
			value = XmlSettings.getValue(settingsDocument,
					"licenceUserName");
		}
		CipherUtil.convertBase64(value, false);
		return CipherUtil.convertBase64(value, false);
	}

    public static String getLicenceSerialNumber() {
		String value = "";
		if (settingsDocument == null) {
			value = Preferences.userNodeForPackage(LicenceStatus.class).get(
					"licenceSerialNumber", "");
		} else {
			value = XmlSettings.getValue(settingsDocument,
					"licenceSerialNumber");
		}
		// Converted with false, the counterpart of the true conversion in saveLicence.
		return CipherUtil.convertBase64(value, false);
	}

    /**
     * Returned without CipherUtil conversion, matching saveLicence, which stores the property code
     * unconverted.
     */
    public static String getPropertyCode() {
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(LicenceStatus.class).get(
					"licencePropertyCode", "");
		} else {
			return XmlSettings.getValue(settingsDocument,
					"licencePropertyCode");
		}
    }

    /**
     * The key text is stored unchanged in whichever store is active. s must be non-null, since its
     * length is logged before anything is stored, and the log lines write lengths only, not the
     * key text.
     */
    public static void setLicenceFenmedorKey(String s) {
        logger.log(Level.FINE, "maximal value length = {0}", 8192);
        logger.log(Level.FINE, "registrationKey length = {0}", s.length());
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(LicenceStatus.class).put(
					"licenceFenmedorKey", s);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"licenceFenmedorKey", s);
			XmlSettings.save(settingsFile, settingsDocument);
		}
    }

    /**
     * In preferences mode the key is removed, so getLicenceFenmedorKey then returns "". In
     * document mode null is passed as the value to XmlSettings.setValue before saving.
     */
    public static void removeLicenceFenmedorKey() {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(LicenceStatus.class).remove(
					"licenceFenmedorKey");
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"licenceFenmedorKey", null);
			XmlSettings.save(settingsFile, settingsDocument);
		}
    }

    public static String getLicenceFenmedorKey() {
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(LicenceStatus.class).get(
					"licenceFenmedorKey", "");
		} else {
			return XmlSettings.getValue(settingsDocument,
					"licenceFenmedorKey");
		}
	}

	/**
	 * Returned as one stored string; any splitting into separate names is left to callers, and
	 * setRecentFilenames stores the string as given.
	 */
	public static String getRecentFilenames() {
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(Customization.class)
					.get("recentFilenames", "");
		} else {
			return XmlSettings.getValue(settingsDocument,
					"recentFilenames");
		}
	}

	public static String getLastlyOpenedDirectory() {
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(Customization.class).get(
					"lastlyOpenedDirectory", "");
		} else {
			return XmlSettings.getValue(settingsDocument,
					"lastlyOpenedDirectory");
		}
	}

	/**
	 * Defaults to false in preferences; the XML branch returns getBoolean's result without a
	 * hasValue check.
	 */
	public static boolean isRelativeData() {
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(Customization.class)
					.getBoolean("relativeData", false);
		} else {
			return XmlSettings.getBoolean(settingsDocument,
					"relativeData");
		}
	}

	public static String getRelativeDirectory() {
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(Customization.class)
					.get("relativeDirectory", "");
		} else {
			return XmlSettings.getValue(settingsDocument,
					"relativeDirectory");
		}
	}

	public static void setRecentFilenames(String recentFilenames) {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class).put(
					"recentFilenames", recentFilenames);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"recentFilenames", recentFilenames);
			XmlSettings.save(settingsFile, settingsDocument);
		}
	}

	public static void setLastlyOpenedDirectory(String lastlyOpenedDirectory) {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class).put(
					"lastlyOpenedDirectory", lastlyOpenedDirectory);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"lastlyOpenedDirectory", lastlyOpenedDirectory);
			XmlSettings.save(settingsFile, settingsDocument);
		}

	}

	public static void setRelativeData(boolean relativeData) {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class).putBoolean(
					"relativeData", relativeData);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"relativeData", String.valueOf(relativeData));
			XmlSettings.save(settingsFile, settingsDocument);
		}
	}

	public static void setRelativeDirectory(String relativeDirectory) {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class).put(
					"relativeDirectory", relativeDirectory);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"relativeDirectory", relativeDirectory);
			XmlSettings.save(settingsFile, settingsDocument);
		}
	}

	/**
	 * The preferences default is 0.25; the XML branch has no hasValue check and returns
	 * XmlSettings.getDouble's result directly.
	 */
	public static double getLeftDividerLocation() {
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(Customization.class)
					.getDouble("left_divider_location", 0.25);
		} else {
			return XmlSettings.getDouble(settingsDocument,
					"left_divider_location");
		}
	}

	/**
	 * The preferences default is 0.75; as with the left divider, the XML branch returns
	 * getDouble's result directly.
	 */
	public static double getRightDividerLocation() {
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(Customization.class)
					.getDouble("right_divider_location", 0.75);
		} else {
			return XmlSettings.getDouble(settingsDocument,
					"right_divider_location");
		}
	}
	
	public static void setLeftDividerLocation(double leftDividerLocation) {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class)
					.putDouble("left_divider_location",
							leftDividerLocation);
		} else {
			// String.valueOf writes the full double text, e.g. 0.25 becomes "0.25", which
			// getDouble parses back on reading.
			XmlSettings.setValue(settingsDocument, settingsElement,
					"left_divider_location", String.valueOf(leftDividerLocation));
			XmlSettings.save(settingsFile, settingsDocument);
		}
	}

	public static void setRightDividerLocation(double rightDividerLocation) {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class)
					.putDouble("right_divider_location",
							rightDividerLocation);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"right_divider_location", String.valueOf(rightDividerLocation));
			XmlSettings.save(settingsFile, settingsDocument);
		}
	}


    /**
     * The stored flag is combined with LicenceFlags.standardLicence, so without that flag this
     * returns false whatever the user chose. setShowPaloDatabaseExplorer still stores the choice
     * unchanged, and it takes effect once the flag is set.
     */
    public static boolean isShowPaloDatabaseExplorer() {
        boolean result = false;
		if (settingsDocument == null) {
            result = Preferences.userNodeForPackage(Customization.class).
							getBoolean("showPaloDatabaseExplorer", false);
		} else {
			result = XmlSettings.getBoolean(settingsDocument,
					"showPaloDatabaseExplorer");
        }
        return result && LicenceFlags.standardLicence;
    }

    public static void setShowPaloDatabaseExplorer(boolean show) {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class).putBoolean(
					"showPaloDatabaseExplorer", show);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"showPaloDatabaseExplorer", String.valueOf(show));
			XmlSettings.save(settingsFile, settingsDocument);
		}
    }

    public static void setLinkPaloAndModel(boolean linked) {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class).putBoolean(
					"link_palo_and_model", linked);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"link_palo_and_model", String.valueOf(linked));
			XmlSettings.save(settingsFile, settingsDocument);
		}
    }

    /**
     * Defaults to false in preferences; the XML branch has no hasValue check.
     */
    public static boolean isLinkPaloAndModel() {
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(Customization.class)
					.getBoolean("link_palo_and_model", false);
		} else {
			return XmlSettings.getBoolean(settingsDocument,
					"link_palo_and_model");
		}
    }

    public static void setHierarchyMode(boolean hierarchically) {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class).putBoolean(
					"hierarchy_mode", hierarchically);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"hierarchy_mode", String.valueOf(hierarchically));
			XmlSettings.save(settingsFile, settingsDocument);
		}
    }

    /**
     * Defaults to true in both stores, through the preferences default and the hasValue check.
     */
    public static boolean isHierarchyMode() {
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(Customization.class)
					.getBoolean("hierarchy_mode", true);
		} else {
			boolean exists = XmlSettings.hasValue(settingsDocument,
					"hierarchy_mode");
			if (!exists) {
				return true;
			}
			return XmlSettings.getBoolean(settingsDocument,
					"hierarchy_mode");
		}
    }

    /**
     * Kept apart from hierarchy_mode under its own key; it also defaults to true in both stores.
     */
    public static boolean isModelExplorerHierarchyMode() {
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(Customization.class)
					.getBoolean("model_explorer_hierarchy_mode", true);
		} else {
			boolean exists = XmlSettings.hasValue(settingsDocument,
					"model_explorer_hierarchy_mode");
			if (!exists) {
				return true;
			}
			return XmlSettings.getBoolean(settingsDocument,
					"model_explorer_hierarchy_mode");
		}
    }

    public static void setModelExplorerHierarchyMode(boolean hierarchically) {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class).putBoolean(
					"model_explorer_hierarchy_mode", hierarchically);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"model_explorer_hierarchy_mode",
					String.valueOf(hierarchically));
			XmlSettings.save(settingsFile, settingsDocument);
		}
	}

	/**
	 * Defaults to true in both stores, through the preferences default and the hasValue check.
	 */
	public static boolean isShowPaloIcon() {
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(Customization.class)
					.getBoolean("show_palo_icon", true);
		} else {
			boolean exists = XmlSettings.hasValue(settingsDocument,
					"show_palo_icon");
			if (!exists) {
				return true;
			}
			return XmlSettings.getBoolean(settingsDocument,
					"show_palo_icon");
		}
    }

    public static void setShowPaloIcon(boolean show) {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class).putBoolean(
					"show_palo_icon", show);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"show_palo_icon", String.valueOf(show));
			XmlSettings.save(settingsFile, settingsDocument);
		}
    }

    /**
     * Appends a tab after each profile, e.g. two profiles A and B become "A\tB\t". Every element
     * must be a ConnectionProfile for the cast, and its text must not contain a tab, since
     * getOlapConnectionProfiles splits on tabs.
     */
    public static void saveOlapConnectionProfiles(List list) {
        StringBuffer buffer = new StringBuffer();
        // at most the first five profiles are stored
        for (int i = 0; i < 5 && i < list.size(); i++) {
            buffer.append(((ConnectionProfile)list.get(i)).toString() +
						 "\t"
                        );
        }
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class).put(
					"olap_connection_profiles", buffer.toString());
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"olap_connection_profiles", buffer.toString());
			XmlSettings.save(settingsFile, settingsDocument);
		}
    }

    /**
     * Only a null value yields the two built-in profiles. An empty stored string, as saved from an
     * empty list, yields an empty list, and StringTokenizer skips the trailing tab, so no empty
     * profile is created.
     */
    public static List getOlapConnectionProfiles() {
        String s = null;
		if (settingsDocument == null) {
			s = Preferences.userNodeForPackage(Customization.class).get(
					"olap_connection_profiles", null);
		} else {
			s = XmlSettings.getValue(settingsDocument,
					"olap_connection_profiles");
		}
        List profiles = new ArrayList();
        if (s == null) {
            profiles.add(ConnectionProfile.SSAS_SERVER);
            profiles.add(ConnectionProfile.PALO_DEMO_SERVER);
        } else {
            StringTokenizer tokenizer = new StringTokenizer(s, "\t");
            while (tokenizer.hasMoreTokens()) {
                // Each token goes to the ConnectionProfile string constructor; it receives the
                // same text that toString produced when saving.
                profiles.add(new ConnectionProfile(tokenizer.nextToken()));
            }
        }
        return profiles;
    }

    /**
     * Defaults to true in both stores, through the preferences default and the hasValue check.
     */
    public static boolean isShowModelExplorer() {
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(Customization.class)
					.getBoolean("showModelExplorer", true);
		} else {
			boolean exists = XmlSettings.hasValue(settingsDocument,
					"showModelExplorer");
			if (!exists) {
				return true;
			}
			return XmlSettings.getBoolean(settingsDocument,
					"showModelExplorer");
		}
    }

    public static void setShowModelExplorer(boolean b) {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class).putBoolean(
					"showModelExplorer", b);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"showModelExplorer", String.valueOf(b));
			XmlSettings.save(settingsFile, settingsDocument);
		}
    }

    /**
     * Writes the key that isLinkExplorerAndModel reads, which defaults to true when absent.
     */
    public static void setLinkExplorerAndModel(boolean b) {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class).putBoolean(
					"link_explorer_and_model", b);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"link_explorer_and_model", String.valueOf(b));
			XmlSettings.save(settingsFile, settingsDocument);
		}
    }
    
    /**
     * Defaults to false in preferences; the XML branch has no hasValue check and returns
     * getBoolean's result directly.
     */
    public static boolean isShowStatisticsData() {
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(Customization.class)
					.getBoolean("show_statistics_data", false);
		} else {
			return XmlSettings.getBoolean(settingsDocument,
					"show_statistics_data");
		}
    }

    public static void setShowStatisticsData(boolean b) {
		if (settingsDocument == null) {
			Preferences.userNodeForPackage(Customization.class).putBoolean(
					"show_statistics_data", b);
		} else {
			XmlSettings.setValue(settingsDocument, settingsElement,
					"show_statistics_data", String.valueOf(b));
			XmlSettings.save(settingsFile, settingsDocument);
		}
    }
    /**
     * Defaults to true in both stores: the preferences default and the hasValue check agree, and
     * setLinkExplorerAndModel writes the same key.
     */
    public static boolean isLinkExplorerAndModel() {
		if (settingsDocument == null) {
			return Preferences.userNodeForPackage(Customization.class)
					.getBoolean("link_explorer_and_model", true);
		} else {
			boolean exists = XmlSettings.hasValue(settingsDocument,
					"link_explorer_and_model");
			if (!exists) {
				return true;
			}
			return XmlSettings.getBoolean(settingsDocument,
					"link_explorer_and_model");
		}
    }

}
