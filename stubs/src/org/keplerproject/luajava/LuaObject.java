// Stand-in for luajava's LuaObject (the native Lua binding is not available): a Lua value held by
// the stand-in LuaState.
package org.keplerproject.luajava;

import org.luaj.vm2.LuaValue;

public class LuaObject {
	private final LuaValue value;

	LuaObject(LuaValue value) {
		this.value = value;
	}

	public String getString() {
		return value.isstring() ? value.tojstring() : null;
	}
}
