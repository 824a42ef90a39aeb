/*
 * Helpers that copy an InputStream fully into a byte array and write a byte array out to a file
 * path.
 */
package org.telsalio.temperature;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util {

	public static byte[] InputStreamToByte(InputStream iStrm) throws IOException  {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream(); 
	   
		int ch; 
	 	// Reads one byte per call until the stream reports end with -1; the input stream is left
	 	// open for the caller to close.
	 	while ((ch = iStrm.read()) != -1) { 
			bytestream.write(ch); 
		} 
		byte imgdata[] = bytestream.toByteArray(); 
		bytestream.close(); 
		return imgdata;
	}

	public static File getFileFromBytes(byte[] data, String outputFile) {
		
		File ret = null;
		BufferedOutputStream stream = null;
		FileOutputStream fstream = null;

		try {
			// The File object exists before any write, so it is returned even when opening or
			// writing fails; failures are only logged.
			ret = new File(outputFile);

			fstream = new FileOutputStream(ret);

			stream = new BufferedOutputStream(fstream);

			stream.write(data);
			
		} catch (Exception e) {

			e.printStackTrace();

		} finally {

			// The buffered stream must be flushed before the underlying file stream is closed
			if (stream != null) {

				try {

					stream.flush();

					stream.close();

				} catch (IOException e) {

					e.printStackTrace();

				}

			}

			if (fstream != null) {

				try {

					fstream.flush();

					fstream.close();

				} catch (IOException e) {

					e.printStackTrace();

				}

			}

		}
		
		return ret;
    }
}
