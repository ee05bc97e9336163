/*
 * Stand-in for WebSphere's naming client, which no registry serves; used by the
 * tests and by mvn jetty:run, never packed into the war. It hands back the naming
 * of the server that runs the code, where WebSphere's client reaches on its own
 * host, so jdbc/ds1 is found there.
 */
package com.ibm.websphere.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class WsnInitialContextFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable environment)
			throws NamingException {
		return new InitialContext();
	}
}
