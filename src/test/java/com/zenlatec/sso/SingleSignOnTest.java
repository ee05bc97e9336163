package com.zenlatec.sso;

import static org.junit.Assert.assertEquals;

import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

public class SingleSignOnTest {

	//入口網站存入金鑰, 目標系統經 DecodeKey 取回 (只能取一次)
	@Test
	public void keyIsHandedOutOnce() throws Exception {
		Server server = new Server(0);
		Configuration.ClassList.setServerDefault(server).addAfter(
				"org.eclipse.jetty.webapp.FragmentConfiguration",
				"org.eclipse.jetty.plus.webapp.EnvConfiguration",
				"org.eclipse.jetty.plus.webapp.PlusConfiguration");
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
		try {
			String url = "http://localhost:"
					+ ((ServerConnector) server.getConnectors()[0]).getLocalPort()
					+ "/DecodeKey";
			ClsRsa portal = new ClsRsa();
			portal.generateKey(Base64.getEncoder().encodeToString("alice".getBytes()));
			String cipher = portal.getStrlLngEncrypted();
			portal.insertDb(cipher);
			String sn = String.valueOf(portal.getSn());
			assertEquals("alice", new ClsRsa().decodeUserID(cipher, sn, url));
			assertEquals("", new ClsRsa().decodeUserID(cipher, sn, url));
		} finally {
			server.stop();
		}
	}
}
