// Stand-in for luajava's LuaStateFactory (the native Lua binding is not available): keeps the
// created states by index, as luajava does.
package org.keplerproject.luajava;

import java.util.ArrayList;
import java.util.List;

public class LuaStateFactory {
	private static final List<LuaState> states = new ArrayList<LuaState>();

	/** The new state is registered at once, so insertLuaState gives back its index. */
	public static synchronized LuaState newLuaState() {
		LuaState state = new LuaState();
		states.add(state);
		return state;
	}

	public static synchronized int insertLuaState(LuaState state) {
		int index = states.indexOf(state);
		if (index < 0) {
			states.add(state);
			index = states.size() - 1;
		}
		return index;
	}

	public static synchronized LuaState getExistingState(int index) {
		return states.get(index);
	}
}
