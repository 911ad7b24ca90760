/*
 * Runs an interactive console FTP client. run reads a line from standard input, splits it into
 * whitespace tokens and passes them to processCommand, which dispatches on the first word to one
 * handler per command. Each handler pulls its own arguments from the shared tokens field and sets
 * filenames on the single FTPSession. It then calls the matching session operation and prints any
 * IOException. The loggedOn flag, set by open and cleared by close, gates type, cdup, ls and getd.
 * The loop ends when quit returns true, or when input ends or reading it fails.
 */
package com.ibm.webrunner.samples.ftp;

import com.ibm.webrunner.net.FTPSession;

import java.io.EOFException;
import java.io.IOException;
import java.util.StringTokenizer;

public class FTPDemo {

   /**
    * One session serves every command; handlers set its filenames before each call.
    */
   FTPSession session = new FTPSession();  
   boolean done = false;
   /**
    * System.in.read fills at most these 80 bytes per call, so any rest of a longer line stays in
    * the stream for the next read.
    */
   byte [] byteBuffer = new byte[80];
   StringTokenizer tokens;
   String command;
   String token;
   boolean loggedOn = false;
     
   public static void main(String [] args)  {
	  FTPDemo demo = new FTPDemo();
	  demo.run();
   }

   void run() {
	  System.out.println("FTP Demo version 0.1");
	  while (!done) {
		 // The whole buffer becomes the command string, so leftover bytes from an earlier, longer
		 // line must be zeroed or they would reappear as extra tokens.
		 clearBuffer(byteBuffer);

		 try {
			System.out.print("> ");
			// End of input logs off and ends the loop, as quit does.
			if (System.in.read(byteBuffer) < 0) {
			   close();
			   done = true;
			   continue;
			}
		 	command = new String(byteBuffer);
		    // '\0' is a delimiter, so the zero padding yields no tokens; "get a.txt\n" followed by
		    // zeros gives the tokens get and a.txt.
		    tokens  = new StringTokenizer(command, " \0\t\n\r");
			done    = processCommand();
		 }
		 catch (IOException e) {
			System.out.println("Unable to read from standard input");
			done = true;
		 }
	  }
   }

   boolean processCommand() {
	  // Resetting both names stops a command from reusing a filename set by the previous one.
	  session.setLocalFilename(null);
	  session.setRemoteFilename(null);
	  // A blank line gives no tokens and simply keeps the loop running.
	  if (tokens.hasMoreTokens()) {
   	  	  token = tokens.nextToken();
		  if (token.equalsIgnoreCase("open")) {
			 open();
		  } else if (token.equalsIgnoreCase("close")) {
			 close();
		  } else if (token.equalsIgnoreCase("quit")) {
			 // Quit logs off first, then returns true so run leaves its loop.
			 close();
			 return true;
		  } else if (token.equalsIgnoreCase("cd")) {
			 cd();
		  } else if (token.equalsIgnoreCase("ls")) {
			 ls();
		  } else if (token.equalsIgnoreCase("cdup")) {
			 cdup();
		  } else if (token.equalsIgnoreCase("image")) {
			 image();
		  } else if (token.equalsIgnoreCase("ascii")) {
			 ascii();
		  } else if (token.equalsIgnoreCase("type")) {
			 type();
		  } else if (token.equalsIgnoreCase("get")) {
			 get();
		  } else if (token.equalsIgnoreCase("getd")) {
			 getd();
		  } else if (token.equalsIgnoreCase("mkdir")) {
			 mkdir();
		  } else if (token.equalsIgnoreCase("rmdir")) {
			 rmdir();
		  } else if (token.equalsIgnoreCase("rm")) {
			 rm();
		  } else if (token.equalsIgnoreCase("put")) {
			 put();
		  } else if (token.equalsIgnoreCase("socks")) {
			 socks();
		  } else {
			 System.out.println("Unknown command");
		  }
	  }

	  return false;
   }

   void quit() {
   }

   void open() {
	  try {
		 String user, password;
		 int    reads;
		 byte[] buffer = new byte[80];
		 StringTokenizer inputTokens;

		 user     = null;
		 password = null;

		 clearBuffer(buffer);
		 // Server and port are optional arguments; "open host 21" sets server host and port 21.
		 if (tokens.hasMoreTokens()) {
			token = tokens.nextToken();
			session.setServer(token);
		 }
		 if (tokens.hasMoreTokens()) {
			token = tokens.nextToken();
			// The port must be a decimal number, since Integer.parseInt parses it.
			session.setPort(Integer.parseInt(token));
		 }

 		 System.out.print("User: ");
		 // Only the bytes actually read are used, and the first token strips the trailing newline
		 // from the typed name.
		 reads = System.in.read(buffer);
		 if (reads < 0) {
			throw new EOFException();
		 }
		 user        = new String(buffer, 0,reads);
		 inputTokens = new StringTokenizer(user, " \0\t\n\r");
		 if (inputTokens.hasMoreTokens()) {
		 	user = inputTokens.nextToken();
		 }
		 session.setUser(user);

         clearBuffer(buffer);
 		 System.out.print("Password: ");
	 	 reads = System.in.read(buffer);
		 if (reads < 0) {
			throw new EOFException();
		 }
		 password    = new String(buffer, 0,reads);
 		 inputTokens = new StringTokenizer(password, " \0\t\n\r");
 		 if (inputTokens.hasMoreTokens()) {
		 	password = inputTokens.nextToken();
	 	 }
		 session.setPassword(password);
	  }
	  catch (IOException e) {
		 System.out.println("Unable to read input");
		 done = true;
	  }
	  catch (NumberFormatException e) {
		 System.out.println("Port must be a number: " + token);
		 return;
	  }

	  // Logon is attempted after the input block unless the port is no number; loggedOn becomes true only
	  // if logon returns without an exception.
	  try {
	 	 session.logon();
		 loggedOn = true;
      }
	  catch (IOException e) {
		 System.out.println("Unable to login: " + e.getMessage());
		 e.printStackTrace();
	  }
   }
   /**
    * Zero bytes are later treated as delimiters by the tokenizer, so a cleared buffer contributes
    * no tokens.
    */
   void clearBuffer(byte [] buffer) {
	  for (int i = 0; i < buffer.length; i++) {
		 buffer[i] = 0x00;
   	  }
   }

   void close() {
	  try {
		 // Without a logon there is nothing to close, so quit works even before open.
		 if (!loggedOn) {
			return;
		 }
		 session.logoff();
		 loggedOn = false;
	  }
	  catch (IOException e) {
		 System.out.println("Exception: " + e.getMessage());
		 e.printStackTrace();
	  }
   }

   void cd() {
	  if (tokens.hasMoreTokens()) {
 		 token = tokens.nextToken();
 		 session.setRemoteFilename(token);
 		 try {
 			session.changeDirectory();
 		 }
 		 catch (IOException e) {
			System.out.println("cd-exception: " + e.getMessage());
			e.printStackTrace();
 		 }
 	  } else {
 		 System.out.println("Specify directory");
 	  }
   }

   void rm() {
	  if (tokens.hasMoreTokens()) {
 		 token = tokens.nextToken();
 		 session.setRemoteFilename(token);
 	  } else {
 		 System.out.println("Specify the remote filename");
 		 return;
 	  }
	  try {
		session.deleteFile();
	  }
	  catch (IOException e) {
		System.out.println("rm-exception: " + e.getMessage());
		e.printStackTrace();
	  }
   }

   void socks() {
	  String host = null;
	  String port = null;
	  
	  // System properties cannot hold null values, so both arguments are required
	  if (tokens.hasMoreTokens()) {
 		 host = tokens.nextToken();
	  } else {
 		 System.out.println("Usage: \"socks\" server port");
 		 return;
	  }
 	  if (tokens.hasMoreTokens()) {
 		 port = tokens.nextToken();
	  } else {
 		 System.out.println("Usage: \"socks\" server port");
 		 return;
	  }

	  System.getProperties().put("socksProxySet", "true");
	  // socksProxyHost and socksProxyPort are the JDK's standard networking properties for a SOCKS
	  // proxy, so sockets opened after this are routed through it.
	  System.getProperties().put("socksProxyHost", host);
	  System.getProperties().put("socksProxyPort", port);
   }
   
   void get() {
	  if (tokens.hasMoreTokens()) {
 		 token = tokens.nextToken();
 		 session.setRemoteFilename(token);
 	  } else {
 		 System.out.println("Specify the remote filename");
 		 return;
 	  }

 	  // The local name is optional; when absent, token still holds the remote name, so "get a.txt"
 	  // saves the file locally as a.txt.
 	  if (tokens.hasMoreTokens()) {
 		 token = tokens.nextToken();
 	  }
 	  session.setLocalFilename(token);
 	  try {
 		 session.retrieveFile();
 	  }
 	  catch (IOException e) {
 		 System.out.println("get-exception: " + e.getMessage());
 		 e.printStackTrace();
 	  }
   }

   void put() {
 	  if (tokens.hasMoreTokens()) {
  		 token = tokens.nextToken();
  	 	 session.setLocalFilename(token);
	  } else {
 		 System.out.println("Specify the local filename");
 		 return;
 	  }
 	  // Without a second argument the remote name stays null, as processCommand reset it.
 	  if (tokens.hasMoreTokens()) {
  		 token = tokens.nextToken();
  	 	 session.setRemoteFilename(token);
 	  }
 	  try {
 		 session.storeFile();
 	  }
 	  catch (IOException e) {
 	 	 System.out.println("put-exception: " + e.getMessage());
 	 	 e.printStackTrace();
 	  }
   }

   void image() {
 	  // 'I' is the FTP image (binary) transfer type.
 	  session.setType('I');
   }

   void ascii() {
 	  // 'A' is the FTP ASCII transfer type.
 	  session.setType('A');
   }
   
   void type() {
 	  char type;

 	  // The current type is reported only after a logon.
 	  if (loggedOn) {
 		 type = session.getType();
 		 System.out.println(type);
 	  } else {
 		 System.out.println("Logon first");
 	  }
   }

   void cdup() {
	  if (loggedOn) {
 	 	 try {
 			session.parentDirectory();
 		 }
 		 catch (IOException e) {
			System.out.println("cdup-exception: " + e.getMessage());
			e.printStackTrace();
 		 }
 	  } else {
 		 System.out.println("Logon first");
 	  }
   }

   void ls() {
	  String [] list;

 	  if (loggedOn) {
  	 	 try {
 			// Each entry of the returned array is printed on its own line.
 			list = session.retrieveList();
 			for (int i = 0; i < list.length; i++) {
 		 	   System.out.println(list[i]);
		 	}
 		 }
  	 	 catch (IOException e) {
			System.out.println("ls-exception: " + e.getMessage());
			e.printStackTrace();
 		 }
 	  } else {
 		 System.out.println("Logon first");
 	  }
   }

   void getd() {
	  String [] list;

 	  if (loggedOn) {
  	 	 try {
 			// Same printing as ls, but the entries come from retrieveDirectory.
 			list = session.retrieveDirectory();
 			for (int i = 0; i < list.length; i++) {
 		 	   System.out.println(list[i]);
		 	}
 		 }
  	 	 catch (IOException e) {
			System.out.println("getd-exception: " + e.getMessage());
			e.printStackTrace();
 		 }
 	  } else {
 		 System.out.println("Logon first");
 	  }
   }

   void mkdir() {
 	  if (tokens.hasMoreTokens()) {
 		 token = tokens.nextToken();
 		 // The directory name is passed through the remote filename, the same field cd and rmdir
 		 // use.
 		 session.setRemoteFilename(token);
 	  } else {
 		System.out.println("Specify the remote directory name");
 		return;
 	  }
	  try {
		 session.createDirectory();
      }
	  catch (IOException e) {
		 System.out.println("mkdir-exception: " + e.getMessage());
		 e.printStackTrace();
	  }
   }

   void rmdir() {
	  if (tokens.hasMoreTokens()) {
		 token = tokens.nextToken();
		 session.setRemoteFilename(token);
	  } else {
		 System.out.println("Specify the remote directory name");
		 return;
	  }
	  try {
		 session.deleteDirectory();
	  }
	  catch (IOException e) {
 		 System.out.println("rmdir-exception: " + e.getMessage());
 		 e.printStackTrace();
	  }
   }
}
