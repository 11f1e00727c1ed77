/*
 * Turns a stream of subtitle text into a list of timed cues. parse first runs detectBom, which may
 * change the encoding field used to build the reader, then keeps only lines starting with Dialogue
 * whose fourth field contains Default. For each kept line it rewrites the start and end times into
 * a fixed-width form with parseTimestamp and cleans the text. It then collects index, time and
 * text lines, which parseLine reads back by position.
 */
package com.belravex.subtitle;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

class AssSubtitleDecoder implements SubtitleParser{
	private static String TAG = "AssDecoder";
	/**
	 * Charset used when the stream has no byte order mark; detectBom overwrites it, so it must run
	 * before the InputStreamReader is built.
	 */
	String encoding = "GB18030";
	
	/**
	 * Returns null for a null stream and also when no cue survives, never an empty list.
	 */
	public ArrayList<SubtitleCue> parse(InputStream in)
	{
		ArrayList<SubtitleCue> cues = null;
		if(in != null){
			try {
				in = this.detectBom(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
			InputStreamReader streamReader = null;
			try {
				streamReader = new InputStreamReader( in, encoding );
			} catch (UnsupportedEncodingException e1) {
				
				e1.printStackTrace();
			}
			Log.d(TAG, "encoding is " + streamReader.getEncoding());
			BufferedReader reader = new BufferedReader(streamReader);
			try {
				cues = new ArrayList<SubtitleCue>(); 
				ArrayList<String> cueLines = new ArrayList<String>();
				String line;
				int dialogNum = 1;
				while ((line = reader.readLine()) != null) {
					if ( 59 == line.indexOf(0) || line.isEmpty() || !line.startsWith("Dialogue"))
						continue;
					// A limit of 10 keeps any commas of the text inside fields[9].
					String[] fields = line.split(",",10 );
					if ( fields.length <10 || !fields[3].contains("Default") )
						continue;
					// The lines go in the order parseLine expects: index, time range, then text
					// only if the field is non-empty, so an empty text leaves two lines and the
					// cue is dropped.
					cueLines.add( String.valueOf(dialogNum++) );
					StringBuilder start = parseTimestamp(fields[1]);
					StringBuilder end = parseTimestamp(fields[2]);
					
					cueLines.add( start + " --> " + end );
					
					String content = fields[9];
					if (!content.isEmpty() ){
						// Removes each brace block that starts with a backslash, such as {\i1},
						// matching non-greedily so text between two blocks stays.
						String str = content.replaceAll("\\{\\\\(.+?)\\}", "");
						content = str.replace("\\N", "\n");
						content = content.replace("\\n", "\n");
						// Text of one character or less is blanked but still added, so the cue is
						// kept with empty text.
						if (content.length() <= 1)
							content = "";
						cueLines.add(content);
					}
					
					try {
						SubtitleCue cue = parseLine( cueLines );
						if ( cue != null )
							cues.add(cue);
					} catch (RuntimeException e) {
						// a line with a bad timestamp is dropped alone
						e.printStackTrace();
					}
					// Cleared after each line because parseLine reads fixed positions from index
					// 0.
					cueLines.clear();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if ( cues.size() == 0 )
				cues = null;
		}
		return cues;
	}
	
	/**
	 * Reads the number from lines[0], times from lines[1] and joins lines[2] onward with newlines;
	 * fewer than three lines gives null, and a bad number throws, which parse catches.
	 */
	private SubtitleCue parseLine(ArrayList<String> lines) {
		if ( lines.size() < 3 )
			return null;
		SubtitleCue cue = new SubtitleCue();
		String strLine = lines.get(0);
		Log.d(TAG, "parseOne line  " + strLine);
		int index = Integer.parseInt(strLine);
		cue.setIndex(index);
		
		//00:00:04,004 --> 00:00:06,014
		strLine = lines.get(1);
		// Offsets match parseTimestamp output: 00:00:04,004 gives (0*3600+0*60+4)*1000+4 = 4004
		// ms; the end time starts at offset 17, after the 12-character start and " --> ".
		int startTime = Integer.parseInt(strLine.substring(0, 2)) * 60 * 60
				+ Integer.parseInt(strLine.substring(3, 5)) * 60
				+ Integer.parseInt(strLine.substring(6, 8));
		startTime *= 1000;
		startTime += Integer.parseInt(strLine.substring(9, 12));

		int endTime = Integer.parseInt(strLine.substring(17, 19)) * 60 * 60
				+ Integer.parseInt(strLine.substring(20, 22)) * 60
				+ Integer.parseInt(strLine.substring(23, 25));
		endTime *= 1000;
		endTime += Integer.parseInt(strLine.substring(26, 29));
		
		cue.setStartTime(startTime);
		cue.setEndTime(endTime);
		
		String str = "";
		int num = lines.size() - 2;
		for( ; num > 0; num--) {
			str += lines.get(lines.size() - num);
			if (num >1 )
				str += "\n";
		}
				
		cue.setText(str);
		return cue;
	}
	
	// Skips a byte order mark and picks the encoding from it
	private InputStream detectBom(InputStream in) throws IOException {
		// 0xEF skips two more bytes, 0xFE or 0xFF skip one more; any other first byte is pushed
		// back so the content starts intact.
		PushbackInputStream pushbackInputStream = new PushbackInputStream(in);
		
		int first = pushbackInputStream.read();
		switch (first) {
		case 0xEF:
			pushbackInputStream.read();
			pushbackInputStream.read();
			encoding = "UTF-8";
			break;
		case 0xFE:
			pushbackInputStream.read();
			encoding = "UTF-16BE";
			break;
		case 0xFF:
			pushbackInputStream.read();
			encoding = "UTF-16LE";
			break;
		default:
			pushbackInputStream.unread(first);
		}
		return pushbackInputStream;
	}

	/**
	 * Rebuilds 0:00:04.5 as 00:00:04,500: the dot becomes a colon, the hour gets a leading 0, a
	 * comma precedes the fraction and the fraction is padded to three digits; an empty string
	 * gives null.
	 */
	private StringBuilder parseTimestamp( String time ) {
		StringBuilder timestamp = null;
		if (!time.isEmpty()) {
			String[] number = time.replace('.', ':').split(":");
			if (number.length > 0) {
				timestamp = new StringBuilder();
				for (int i = 0; i < number.length; i++) {
					if (i == 0) {
						timestamp.append('0');
						timestamp.append(number[i]);
						timestamp.append(':');
					} else if (i == 1) {
						timestamp.append(number[i]);
						timestamp.append(':');
					} else if (i == 2) {
						timestamp.append(number[i]);
						timestamp.append(',');
					} else if (i == 3){
						// a fraction of a second: "5" and "50" are 500 ms
						int len = number[i].length();
						timestamp.append(number[i]);
						if ( 0 == len ) 
							timestamp.append("000");
						else if ( 1 == len )
							timestamp.append("00");
						else if ( 2 == len )
							timestamp.append('0');
					}
				}
			}
		}
		return timestamp;
	}
}
