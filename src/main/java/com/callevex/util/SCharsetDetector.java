/*
 * Feeds the whole buffer to one UniversalDetector and returns its charset name, or null if none
 * was detected.
 */
package com.callevex.util;

import org.mozilla.universalchardet.UniversalDetector;

public class SCharsetDetector {
	public static String detectCharsetName(byte[] buf)
	{
		UniversalDetector detector =  new UniversalDetector(null);

		detector.handleData(buf, 0, buf.length);
		detector.dataEnd();
		return detector.getDetectedCharset();
	}

	private SCharsetDetector() {

	}
}
