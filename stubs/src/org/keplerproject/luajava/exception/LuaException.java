// Stand-in for luajava's LuaException (the native Lua binding is not available): a checked
// exception for Lua errors.
package org.keplerproject.luajava.exception;

public class LuaException extends Exception {
	public LuaException(String message) {
		super(message);
	}
}
