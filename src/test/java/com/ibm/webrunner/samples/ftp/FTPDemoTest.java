/*
 * Drives FTPDemo as a user does, one typed line per read, against an embedded FTP server.
 */
package com.ibm.webrunner.samples.ftp;

import static org.junit.Assert.*;

import java.io.*;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.*;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/**
 * Each test gets a fresh embedded server with one user, "demo", whose home is a temporary folder,
 * and the test reads the demo's whole printed output, including its "> " prompts.
 */
public class FTPDemoTest {

   @Rule public TemporaryFolder folder = new TemporaryFolder();
   File      home, local;
   FtpServer server;
   /**
    * The "open" line the tests type, holding the port the listener really bound.
    */
   String    open;

   @Before public void startServer() throws Exception {
	  home  = folder.newFolder("home");
	  local = folder.newFolder("local");
	  FtpServerFactory factory  = new FtpServerFactory();
	  ListenerFactory  listener = new ListenerFactory();
	  listener.setServerAddress("127.0.0.1");
	  // Port 0 lets the system pick a free port, so it is only known once the server has started.
	  listener.setPort(0);
	  factory.addListener("default", listener.createListener());
	  UserManager users = new PropertiesUserManagerFactory().createUserManager();
	  BaseUser    user  = new BaseUser();
	  user.setName("demo");
	  user.setPassword("secret");
	  user.setHomeDirectory(home.getPath());
	  // Without write permission the put, mkdir, rmdir and rm tests could not change the home
	  // folder.
	  user.setAuthorities(Arrays.asList(new WritePermission()));
	  users.save(user);
	  factory.setUserManager(users);
	  server = factory.createServer();
	  server.start();
	  // The cast reaches the listener to read back the port chosen for port 0.
	  open = "open 127.0.0.1 " + ((DefaultFtpServer)server).getListener("default").getPort();
   }

   @After public void stopServer() {
	  server.stop();
   }

   // Runs FTPDemo on the typed lines and returns what it printed.
   String type(String... lines) {
	  final Queue<String> typed = new LinkedList<String>(Arrays.asList(lines));
	  InputStream in  = System.in;
	  PrintStream out = System.out;
	  ByteArrayOutputStream printed = new ByteArrayOutputStream();
	  // Each array read hands over exactly one queued line plus "\n", and -1 once the queue is
	  // empty, so the demo sees end of input after the last line; a single-byte read throws,
	  // making the test fail.
	  System.setIn(new InputStream() {
		 public int read() throws IOException {
			throw new IOException("no input left");
		 }
		 public int read(byte[] b, int off, int len) throws IOException {
			if (typed.isEmpty()) {
			   return -1;
			}
			byte[] line = (typed.remove() + "\n").getBytes();
			System.arraycopy(line, 0, b, off, line.length);
			return line.length;
		 }
	  });
	  System.setOut(new PrintStream(printed));
	  try {
		 new FTPDemo().run();
	  }
	  finally {
		 System.setIn(in);
		 System.setOut(out);
	  }
	  return printed.toString();
   }

   /**
    * Wraps the given commands between a successful open, user and password and a final quit.
    */
   String logon(String... lines) {
	  List<String> all = new ArrayList<String>(Arrays.asList(open, "demo", "secret"));
	  all.addAll(Arrays.asList(lines));
	  all.add("quit");
	  return type(all.toArray(new String[0]));
   }

   File write(File file, String text) throws IOException {
	  Files.write(file.toPath(), text.getBytes());
	  return file;
   }

   String read(File file) throws IOException {
	  return new String(Files.readAllBytes(file.toPath()));
   }

   @Test public void openLogsOnAndReportsARefusedPassword() {
	  // The refused password prints the 530 reply; the second open then logs on, and "type" shows
	  // the default A.
	  String printed = type(open, "demo", "wrong", open, "demo", "secret", "type", "quit");
	  assertTrue(printed, printed.contains("Unable to login: 530"));
	  assertTrue(printed, printed.endsWith("> A\n> "));
	  // A port of "abc" leaves no session, so the next command is refused.
	  printed = type("open 127.0.0.1 abc", "type", "quit");
	  assertTrue(printed, printed.endsWith("> Logon first\n> "));
   }

   @Test public void closeLogsOff() {
	  // "close" prints nothing, and the "ls" after it finds no session.
	  assertTrue(logon("close", "ls").endsWith("> > Logon first\n> "));
   }

   @Test public void cdAndCdup() throws IOException {
	  new File(home, "sub").mkdir();
	  write(new File(home, "sub/inner.txt"), "x");
	  assertTrue(type("cdup", "quit").contains("Logon first"));
	  // After "cd sub" the listing holds inner.txt; after "cdup" it holds sub again.
	  assertTrue(logon("cd sub", "ls", "cdup", "ls").contains("> > inner.txt\n> > sub\n"));
   }

   @Test public void lsAndGetd() throws IOException {
	  write(new File(home, "a.txt"), "abc");
	  // Without a session neither command reaches the server.
	  assertEquals("FTP Demo version 0.1\n> Logon first\n> Logon first\n> ", type("ls", "getd", "quit"));
	  String printed = logon("ls", "getd");
	  assertTrue(printed, printed.contains("> a.txt\n"));
	  // The LIST line for a.txt shows its permission column and its size, 3, from "abc".
	  assertTrue(printed, printed.matches("(?s).*> -rw[^\n]* 3 [^\n]* a\\.txt\n.*"));
   }

   @Test public void getDownloads() throws IOException {
	  write(new File(home, "a.txt"), "hello");
	  logon("get a.txt " + new File(local, "b.txt"));
	  assertEquals("hello", read(new File(local, "b.txt")));
   }

   @Test public void putUploadsUnderTheLocalName() throws IOException {
	  // No remote name is typed, so the file lands under its local name, up.txt.
	  logon("put " + write(new File(local, "up.txt"), "hello"));
	  assertEquals("hello", read(new File(home, "up.txt")));
   }

   @Test public void mkdirRmdirAndRm() throws IOException {
	  write(new File(home, "a.txt"), "abc");
	  logon("mkdir d", "mkdir e", "rmdir e", "rm a.txt");
	  assertTrue(new File(home, "d").isDirectory());
	  assertFalse(new File(home, "e").exists());
	  assertFalse(new File(home, "a.txt").exists());
   }

   @Test public void imageAsciiAndType() {
	  String printed = type("type", "image", open, "demo", "secret", "type", "ascii", "type", "quit");
	  assertTrue(printed, printed.contains("> Logon first\n"));
	  // The image type chosen before open still holds after logon, so the first "type" shows I.
	  assertTrue(printed, printed.endsWith("> I\n> > A\n> "));
   }

   @Test public void socksRoutesConnectionsThroughTheProxy() throws IOException {
	  // The port is bound and released, so nothing listens there and the proxy connection fails.
	  ServerSocket closed = new ServerSocket(0);
	  closed.close();
	  Properties properties = (Properties)System.getProperties().clone();
	  // An empty list keeps the loopback address from bypassing the proxy.
	  System.setProperty("socksNonProxyHosts", "");
	  try {
		 String printed = type("socks", "socks 127.0.0.1 " + closed.getLocalPort(), open, "demo", "secret", "quit");
		 assertTrue(printed, printed.contains("Usage: \"socks\" server port"));
		 assertTrue(printed, printed.contains("Unable to login"));
	  }
	  finally {
		 // Restores the properties as cloned, dropping the socks settings for later tests.
		 System.setProperties(properties);
	  }
   }

   /**
    * The timeout catches a demo that keeps reading after end of input; the second run has no quit,
    * so it must stop on its own.
    */
   @Test(timeout = 10000) public void blankLineUnknownCommandAndEndOfInput() {
	  assertEquals("FTP Demo version 0.1\n> > Unknown command\n> ", type("", "frob", "quit"));
	  assertEquals("FTP Demo version 0.1\n> Logon first\n> ", type("ls"));
   }

   @Test public void errorReplyReachesTheUser() {
	  String printed = logon("rm missing.txt");
	  // The server's 450 reply line is the exception message, which the demo prints after the
	  // command name.
	  assertTrue(printed, printed.contains("rm-exception: 450 Can't delete file /missing.txt"));
   }

   @Test public void commandBeforeOpenFails() {
	  assertTrue(type("mkdir d", "quit").contains("mkdir-exception: Not connected"));
	  assertFalse(new File(home, "d").exists());
   }

   @Test public void missingNamesAreNotSent() throws IOException {
	  // A file named "null" stays in place only if the missing name was never sent as the text
	  // "null".
	  write(new File(home, "null"), "x");
	  String printed = logon("rm", "put", "put " + new File(local, "missing.txt"));
	  assertTrue(new File(home, "null").exists());
	  assertTrue(printed, printed.contains("> Specify the remote filename\n> Specify the local filename\n> put-exception"));
   }

   @Test public void asciiConvertsLineEndsAndImageKeepsBytes() throws IOException {
	  write(new File(home, "crlf.txt"), "one\r\ntwo\r\n");
	  // The first get is ASCII; "image" then applies to the second get and to the put.
	  logon("get crlf.txt " + new File(local, "a.txt"), "image", "get crlf.txt " + new File(local, "i.txt"),
			"put " + write(new File(local, "lf.txt"), "x\ny\r\n"));
	  // ASCII retrieval turned each CRLF into "\n", while the image copy and the image upload keep
	  // the bytes as they were.
	  assertEquals("one\ntwo\n", read(new File(local, "a.txt")));
	  assertEquals("one\r\ntwo\r\n", read(new File(local, "i.txt")));
	  assertEquals("x\ny\r\n", read(new File(home, "lf.txt")));
   }
}
