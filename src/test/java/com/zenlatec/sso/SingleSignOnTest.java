/*
 * Integration tests that serve src/main/webapp from Jetty on a free port with JNDI support. A
 * portal-side ClsRsa stores its cipher through insertDb. A fresh ClsRsa then calls decodeUserID
 * with that cipher, the serial from getSn and the DecodeKey URL. The server and URL are static,
 * set once before all tests.
 */
package com.zenlatec.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SingleSignOnTest {

	private static Server server;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the connector below.
		server = new Server(0);
		// The Env and Plus configurations bind the webapp's environment and resource entries into
		// JNDI, which the jdbc/ds1 lookups rely on.
		Configuration.ClassList.setServerDefault(server).addAfter(
				"org.eclipse.jetty.webapp.FragmentConfiguration",
				"org.eclipse.jetty.plus.webapp.EnvConfiguration",
				"org.eclipse.jetty.plus.webapp.PlusConfiguration");
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
		url = "http://localhost:"
				+ ((ServerConnector) server.getConnectors()[0]).getLocalPort()
				+ "/DecodeKey";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * This helper fails the calling test if storing the cipher returns false.
	 */
	private static ClsRsa login(String userID) {
		ClsRsa portal = new ClsRsa();
		portal.generateKey(Base64.getEncoder().encodeToString(userID.getBytes()));
		assertTrue(portal.insertDb(portal.getStrlLngEncrypted()));
		return portal;
	}

	//入口網站存入金鑰 (連線有關閉), 目標系統經 DecodeKey 取回 (只能取一次)
	@Test
	public void keyIsHandedOutOnce() throws Exception {
		DataSource ds = (DataSource) new InitialContext().lookup("jdbc/ds1");
		// An equal session count after login shows insertDb released its connection.
		int sessions = sessions(ds);
		ClsRsa portal = login("alice");
		assertEquals(sessions, sessions(ds));
		String cipher = portal.getStrlLngEncrypted();
		String sn = String.valueOf(portal.getSn());
		assertEquals("alice", new ClsRsa().decodeUserID(cipher, sn, url));
		assertEquals("", new ClsRsa().decodeUserID(cipher, sn, url));
	}

	//多人同時登入: 序號不重複
	@Test
	public void manyLoginsKeepTheirOwnKeys() throws Exception {
		// All 200 keys are stored before any is read, so a reused serial would make a decode
		// return another user's ID.
		ClsRsa[] portals = new ClsRsa[200];
		for (int i = 0; i < portals.length; i++) {
			portals[i] = login("user" + i);
		}
		for (int i = 0; i < portals.length; i++) {
			assertEquals("user" + i, new ClsRsa().decodeUserID(portals[i].getStrlLngEncrypted(),
					String.valueOf(portals[i].getSn()), url));
		}
	}

	/**
	 * Each count also includes its own connection, which adds the same amount to both counts being
	 * compared.
	 */
	private static int sessions(DataSource ds) throws Exception {
		try (Connection conn = ds.getConnection(); ResultSet rs = conn.createStatement()
				.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
