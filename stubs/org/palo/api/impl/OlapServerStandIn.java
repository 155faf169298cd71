// Stand-in for the Palo OLAP client API (not served from Maven Central): the in-memory OLAP server
// behind the called members.
package org.palo.api.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdesktop.swingx.ConnectionProfile;
import org.palo.api.Connection;

import com.tensegrity.palojava.PaloException;

/**
 * The servers this stand-in knows, each with its users and databases. They are read from a text
 * file: the system property <code>olap.standin.data</code> names it, else
 * <code>~/.fenmedor-olap-standin.txt</code> is read when it exists. A test may put in its own with
 * {@link #define(String)}. Lines (tokens separated by blanks, # starts a comment):
 * <pre>
 * server HOST PORT
 * user NAME PASSWORD
 * database DB
 * dimension DB DIM [time|measure] ELEMENT ... PARENT:CHILD,CHILD ...
 * cube DB CUBE DIM DIM ...
 * cell DB CUBE ELEMENT ELEMENT ... VALUE
 * </pre>
 */
public final class OlapServerStandIn {
	static final class Server {
		final Map<String, String> users = new HashMap<String, String>();
		final Map<String, DatabaseImpl> databases = new LinkedHashMap<String, DatabaseImpl>();
	}

	private static Map<String, Server> servers;

	private OlapServerStandIn() {
	}

	static synchronized Map<String, Server> servers() {
		if (servers == null) {
			servers = new HashMap<String, Server>();
			String path = System.getProperty("olap.standin.data",
					new File(System.getProperty("user.home"), ".fenmedor-olap-standin.txt").getPath());
			File file = new File(path);
			if (file.isFile()) {
				try {
					load(new FileReader(file));
				} catch (IOException e) {
					throw new PaloException("Cannot read " + file + ": " + e.getMessage());
				}
			}
		}
		return servers;
	}

	/** Adds the servers, users and data of the given text (see the class comment). */
	public static void define(String text) {
		try {
			load(new StringReader(text));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Forgets all servers. */
	public static synchronized void reset() {
		servers = new HashMap<String, Server>();
	}

	private static synchronized void load(Reader reader) throws IOException {
		Map<String, Server> all = servers == null ? (servers = new HashMap<String, Server>()) : servers;
		BufferedReader in = new BufferedReader(reader);
		Server server = null;
		String line;
		while ((line = in.readLine()) != null) {
			int hash = line.indexOf('#');
			String[] t = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
			if (t[0].length() == 0) {
				continue;
			}
			if (t[0].equals("server")) {
				String key = t[1] + ":" + t[2];
				server = all.get(key);
				if (server == null) {
					all.put(key, server = new Server());
				}
			} else if (server == null) {
				throw new IOException("A \"server\" line must come first: " + line);
			} else if (t[0].equals("user")) {
				server.users.put(t[1], t.length > 2 ? t[2] : "");
			} else if (t[0].equals("database")) {
				server.databases.put(t[1], new DatabaseImpl(t[1]));
			} else {
				DatabaseImpl db = server.databases.get(t[1]);
				if (db == null) {
					throw new IOException("Unknown database: " + line);
				}
				if (t[0].equals("dimension")) {
					db.defineDimension(t);
				} else if (t[0].equals("cube")) {
					db.defineCube(t);
				} else if (t[0].equals("cell")) {
					CubeImpl cube = (CubeImpl) db.getCubeById(t[2]);
					String[] path = new String[t.length - 4];
					System.arraycopy(t, 3, path, 0, path.length);
					cube.setValue(path, Double.parseDouble(t[t.length - 1]));
				} else {
					throw new IOException("Unknown line: " + line);
				}
			}
		}
	}

	/** Logs on; an unknown server or a wrong user name or password is refused. */
	public static Connection connect(String host, String port, String user, String password, int type,
			ConnectionProfile profile) {
		Server server = servers().get(host + ":" + port);
		if (server == null) {
			throw new PaloException("No OLAP server at " + host + ":" + port);
		}
		String expected = server.users.get(user);
		if (expected == null || !expected.equals(password == null ? "" : password)) {
			throw new PaloException("Wrong user name or password");
		}
		List<DatabaseImpl> dbs = new ArrayList<DatabaseImpl>(server.databases.values());
		return new ConnectionImpl(host, port, user, type, profile, dbs);
	}
}
