/*
 * Base of the network clients: holds the server's host name and port that a session connects to.
 */
package com.ibm.webrunner.net;

public class InetClient {

   // A null server means this machine, as java.net.Socket takes it.
   protected String server;
   protected int    port;

   public void setServer(String server) {
	  this.server = server;
   }

   public void setPort(int port) {
	  this.port = port;
   }
}
