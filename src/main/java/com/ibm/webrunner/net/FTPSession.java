/*
 * An FTP (RFC 959) client session over java.net.Socket. logon connects and logs on, and each
 * other operation sends one command on the control connection, using the filenames set before
 * it. Transfers run over passive data connections. A 4xx or 5xx reply, or a call with no
 * connection, throws an IOException whose message is the reply line.
 */
package com.ibm.webrunner.net;

import java.io.*;
import java.net.Socket;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class FTPSession extends InetClient {

   Socket         socket;
   BufferedReader in;
   OutputStream   out;
   String         user;
   String         password;
   String         localFilename;
   String         remoteFilename;
   // 'A' (ASCII) is FTP's default transfer type.
   char           type = 'A';

   public FTPSession() {
	  // FTP's well-known port.
	  port = 21;
   }

   public void setUser(String user) {
	  this.user = user;
   }

   public void setPassword(String password) {
	  this.password = password;
   }

   public void setLocalFilename(String localFilename) {
	  this.localFilename = localFilename;
   }

   public void setRemoteFilename(String remoteFilename) {
	  this.remoteFilename = remoteFilename;
   }

   public void setType(char type) {
	  this.type = type;
   }

   public char getType() {
	  return type;
   }

   public void logon() throws IOException {
	  socket = new Socket(server, port);
	  in     = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	  out    = socket.getOutputStream();
	  reply();
	  // 331 asks for the password; 230 lets the user in without one.
	  if (command("USER " + user).startsWith("331")) {
		 command("PASS " + password);
	  }
   }

   public void logoff() throws IOException {
	  command("QUIT");
	  socket.close();
	  socket = null;
   }

   public void changeDirectory() throws IOException {
	  command("CWD " + name(remoteFilename));
   }

   public void parentDirectory() throws IOException {
	  command("CDUP");
   }

   public void createDirectory() throws IOException {
	  command("MKD " + name(remoteFilename));
   }

   public void deleteDirectory() throws IOException {
	  command("RMD " + name(remoteFilename));
   }

   public void deleteFile() throws IOException {
	  command("DELE " + name(remoteFilename));
   }

   public void retrieveFile() throws IOException {
	  command("TYPE " + type);
	  Socket data = dataConnection("RETR " + name(remoteFilename));
	  try {
		 OutputStream file = new FileOutputStream(name(localFilename));
		 copy(data.getInputStream(), file, false);
		 file.close();
	  }
	  finally {
		 close(data);
	  }
   }

   public void storeFile() throws IOException {
	  File        local = new File(name(localFilename));
	  InputStream file  = new FileInputStream(local);
	  try {
		 command("TYPE " + type);
		 // Without a remote name the file is stored under its local one.
		 Socket data = dataConnection("STOR " + (remoteFilename == null ? local.getName() : remoteFilename));
		 try {
			copy(file, data.getOutputStream(), true);
		 }
		 finally {
			close(data);
		 }
	  }
	  finally {
		 file.close();
	  }
   }

   public String [] retrieveList() throws IOException {
	  return lines("NLST");
   }

   public String [] retrieveDirectory() throws IOException {
	  return lines("LIST");
   }

   // Sends one command line and returns the server's reply.
   String command(String line) throws IOException {
	  if (socket == null) {
		 throw new IOException("Not connected");
	  }
	  out.write((line + "\r\n").getBytes());
	  return reply();
   }

   String reply() throws IOException {
	  String line = in.readLine();
	  // A reply of several lines starts "nnn-" and ends at the line that starts "nnn ".
	  if (line != null && line.startsWith("-", 3)) {
		 String end = line.substring(0, 3) + " ";
		 while (line != null && !line.startsWith(end)) {
			line = in.readLine();
		 }
	  }
	  if (line == null) {
		 throw new IOException("Connection closed");
	  }
	  if (line.startsWith("4") || line.startsWith("5")) {
		 throw new IOException(line);
	  }
	  return line;
   }

   // A name left null is never sent.
   String name(String name) throws IOException {
	  if (name == null) {
		 throw new IOException("No file name given");
	  }
	  return name;
   }

   // Opens a passive data connection, then sends the command that uses it.
   Socket dataConnection(String line) throws IOException {
	  String reply = command("PASV");
	  // The reply ends in (h1,h2,h3,h4,p1,p2): the address and port to connect to.
	  StringTokenizer t = new StringTokenizer(reply.substring(reply.indexOf('(') + 1), ",)");
	  String host = t.nextToken() + "." + t.nextToken() + "." + t.nextToken() + "." + t.nextToken();
	  Socket data = new Socket(host, Integer.parseInt(t.nextToken()) * 256 + Integer.parseInt(t.nextToken()));
	  try {
		 command(line);
	  }
	  catch (IOException e) {
		 data.close();
		 throw e;
	  }
	  return data;
   }

   // Closing the data connection ends the transfer; the server then confirms it.
   void close(Socket data) throws IOException {
	  data.close();
	  reply();
   }

   String [] lines(String line) throws IOException {
	  ArrayList<String> lines = new ArrayList<String>();
	  Socket data = dataConnection(line);
	  try {
		 BufferedReader reader = new BufferedReader(new InputStreamReader(data.getInputStream()));
		 for (line = reader.readLine(); line != null; line = reader.readLine()) {
			lines.add(line);
		 }
	  }
	  finally {
		 close(data);
	  }
	  return lines.toArray(new String[0]);
   }

   // In type 'A' the CRLF line ends on the wire become "\n" in a retrieved file, and a stored
   // file's "\n" goes out as CRLF; in type 'I' the bytes are copied unchanged.
   void copy(InputStream from, OutputStream to, boolean store) throws IOException {
	  boolean ascii = type == 'A';
	  boolean cr    = false;
	  int     b;

	  from = new BufferedInputStream(from);
	  to   = new BufferedOutputStream(to);
	  while ((b = from.read()) != -1) {
		 // A '\r' from the wire is held until the next byte shows whether it ends a line.
		 if (cr && b != '\n') {
			to.write('\r');
		 }
		 cr = ascii && !store && b == '\r';
		 if (ascii && store && b == '\n') {
			to.write('\r');
		 }
		 if (!cr) {
			to.write(b);
		 }
	  }
	  if (cr) {
		 to.write('\r');
	  }
	  to.flush();
   }
}
