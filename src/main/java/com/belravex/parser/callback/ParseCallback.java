/*
 * Defines the single callback through which parse reports a pass or fail result, a numeric error
 * code, the media info and the page URL. toString on both enums yields the number rather than the
 * constant name.
 */
package com.belravex.parser.callback;

import com.belravex.parser.model.MediaInfo;

public interface ParseCallback {

	/**
	 * 错误码定义
	 */
	public enum ErrorCode {
		ERROR_PARSER_NOERROR(300100), 
		ERROR_PARSER_UNKOWN(300101),
		ERROR_PARSER_TIMEOUT(300102), 
		ERROR_PARSER_RULE(300103), 
		ERROR_PARSER_IO(300104), 
		ERROR_PARSER_FORBIDDEN(300105), 
		ERROR_PARSER_UNSUPPORT(300106), 
		ERROR_PARSER_INIT_FAIL(300107), 
		ERROR_PARSER_LUA(300108),
		ERROR_PARSER_RUNTIME(300109),
		ERROR_PARSER_NOVALIDLUAVM(300110),
        ERROR_PARSER_LUANOTREADY(300111),
		ERROR_PARSER_NOTFOUND(300112);
		
		private final long code;

		ErrorCode(long code) {
			this.code = code;
		}

		public long getCode() {
			return code;
		}

		/**
		 * Logging or concatenating an ErrorCode therefore prints e.g. 300111 for
		 * ERROR_PARSER_LUANOTREADY.
		 */
		@Override
		public String toString() {
			return String.valueOf(code);
		}
	}

	public enum ParseResult {
		/**
		 * PARSE_OK maps to 1 and PARSE_FAILED to 0; with no getter, toString is the only way to
		 * read the code.
		 */
		PARSE_OK(1), PARSE_FAILED(0);
		private final long code;

		ParseResult(long code) {
			this.code = code;
		}

		@Override
		public String toString() {
			return String.valueOf(code);
		}
	}

	public void onResult(ParseResult result, ErrorCode errorCode, MediaInfo info, String pageUrl);

}
