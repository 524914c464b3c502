/*
 * Appends text to client.log under the static path, reopening the file in append mode on each
 * call.
 */
package br.uol.pagseguro.client.btserial;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class LogAndroid {

	public static String path;
	
	static boolean DEBUG = true;

	public static void log(String str) {

		PrintWriter out = null;
		
		try {

			// If path is still null, the name becomes "null/client.log"; IO errors go only to
			// stderr.
			out = new PrintWriter(new BufferedWriter(new FileWriter(path + "/client.log", true)));
		    
			out.print(str);
		    
		    out.close();
		    
		} catch (IOException e) {
			System.err.println(e);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
}
