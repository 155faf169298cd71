package de.fenmedor.methods.licence;

import de.fenmedor.ModelerSettings;
import de.fenmedor.ResourceLoader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Asks the licence server named in the settings for a newer version of the program.
 */
public class LicenceClient {

	private static Logger logger = Logger.getLogger(LicenceClient.class.getPackage().getName());

	/** Port of the licence server. */
	static final int PORT = 43435;

	/**
	 * Asks the licence server whether a newer version than this one is out and logs its answer.
	 * Without an answer nothing else happens.
	 *
	 * @return the server's answer, or null when the server could not be reached
	 */
	public static String checkForUpdates() {
		// The request is "UPDATE" followed by the external version, sent as UTF-8.
		String request = "UPDATE " + ResourceLoader.getExternalVersion();
		// The socket closes on every path, timeouts included.
		try (Socket socket = new Socket()) {
			// Allows five seconds to connect and five for each read.
			socket.connect(new InetSocketAddress(ModelerSettings.getLicenceServer(), PORT), 5000);
			socket.setSoTimeout(5000);
			OutputStream os = socket.getOutputStream();
			os.write(request.getBytes("UTF-8"));
			// Byte 4 ends the request; the answer ends at byte 4 or when the server closes the
			// stream.
			os.write(4);
			os.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1 && b != 4) {
				answer.write(b);
			}
			String s = answer.toString("UTF-8");
			logger.log(Level.INFO, "Update check: {0}", s);
			return s;
		} catch (Exception ex) {
			logger.log(Level.INFO, "Update check: licence server {0} not reached: {1}",
					new Object[] { ModelerSettings.getLicenceServer(), ex.toString() });
			// Any failure, a timeout included, is logged and returns null.
			return null;
		}
	}
}
