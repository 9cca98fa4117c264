package unnamed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.Arrays;

/**
 * Utility class which verifies if a file has a certain
 * file signature (eg PDF).
 */
public final class FileSignatures {
	//filetype signatures
	//pdf
	public static final byte[] pdfSignature = {0x25, 0x50, 0x44, 0x46};
	//rtf
	public static final byte[] rtfSignature = {0x7b, 0x5c, 0x72, 0x74};
	//jpeg
	public static final byte[] jpegSignature = {(byte)0xff, (byte)0xd8, (byte)0xff};
	//gif
	public static final byte[] gifSignature = {0x47, 0x49, 0x46, 0x38};
	//tiff
	public static final byte[] tiffSignature = {0x49, 0x49};
	
	static {
		//tiff big endian (not exposed)
		byte[] tiffBigEndian = {0x4d, 0x4d};
	}
	
	//zip
	public static final byte[] zipSignature = {0x50, 0x4b, 0x03, 0x04};
	//rar
	public static final byte[] rarSignature = {0x52, 0x61, 0x72, 0x21};
	//misc
	public static final byte[] arjSignature = {0x60, (byte)0xea};
	
	
	/**
	 * Returns true if the specified file has the specified signatures.
	 * True is also returned as long as the file has at least one signature in the list.
	 * 
	 * @param file the file to be checked
	 * @param signatures a list of signatures: true is returned as long as the file contains at least one of these signatures
	 * @return true if the file contains one of the signatures, false otherwise
	 * @throws IOException if an I/O error occurs
	 */
	public static boolean hasAnySignature(File file, byte[][] signatures) throws IOException {
		boolean retval;
		BufferedInputStream in;
		
		retval = false;
		in = null;
		try {
			byte[] fileSignature;
			PushbackInputStream stream;
			int maxLen;
			
			in = new BufferedInputStream(new FileInputStream(file));
			maxLen = 0;
			// The pushback buffer has to hold the longest signature. With no signatures, or only
			// empty ones, maxLen stays 0 and the PushbackInputStream constructor throws
			// IllegalArgumentException.
			for(int i=0; i<signatures.length; i++) {
				if(maxLen < signatures[i].length){
					maxLen = signatures[i].length;
				}
			}
			
			stream = new PushbackInputStream(in, maxLen);
			for(int i=0; i<signatures.length; i++) {
				byte[] sig;
				int len;
				
				sig = signatures[i];
				fileSignature = new byte[sig.length];
				len = stream.read(fileSignature);
				if(len != -1) {
					// Pushing back whatever was read lets each signature be compared from the
					// first byte of the file.
					stream.unread(fileSignature, 0, len);
				}
				if(Arrays.equals(fileSignature, sig) == true) {
					retval = true;
					break;
				}
			}
		}
		finally {
			// Closing the buffered stream also closes the file stream it wraps.
			if(in != null) {
				in.close();
			}
		}
		
		return retval;
	}
}
