/*
 * Contract for subtitle decoders: parse turns a stream into a list of cues.
 */
package com.belravex.subtitle;

import java.io.InputStream;
import java.util.ArrayList;

interface SubtitleParser {
	ArrayList<SubtitleCue> parse( InputStream in );
}
