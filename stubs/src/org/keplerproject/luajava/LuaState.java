// Stand-in for luajava's LuaState (the native Lua 5.1 binding is not available): the members the
// parser calls, on a small value stack, handing on to luaj so that plain scripts really run.
// LdoEncFile loads nothing and reports an error: encrypted scripts are not decoded.
package org.keplerproject.luajava;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.keplerproject.luajava.exception.LuaException;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseIoLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;
import org.luaj.vm2.lib.jse.LuajavaLib;

public class LuaState {
	public final static Integer LUA_GLOBALSINDEX = Integer.valueOf(-10002);

	private final Globals globals = new Globals();
	private final List<LuaValue> stack = new ArrayList<LuaValue>();

	LuaState() {
		LoadState.install(globals);
		LuaC.install(globals);
	}

	public synchronized void openLibs() {
		globals.load(new JseBaseLib());
		globals.load(new PackageLib());
		globals.load(new Bit32Lib());
		globals.load(new TableLib());
		globals.load(new StringLib());
		globals.load(new CoroutineLib());
		globals.load(new JseMathLib());
		globals.load(new JseIoLib());
		globals.load(new JseOsLib());
		globals.load(new LuajavaLib());
	}

	/** Loads and runs a script file: 0 when it ran, else 1 with the error message pushed. */
	public synchronized int LdoFile(String fileName) {
		try {
			InputStream in = new FileInputStream(fileName);
			try {
				globals.load(in, "@" + fileName, "bt", globals).call();
			} finally {
				in.close();
			}
			return 0;
		} catch (LuaError e) {
			push(LuaValue.valueOf(String.valueOf(e.getMessage())));
		} catch (Exception e) {
			push(LuaValue.valueOf("cannot open " + fileName));
		}
		return 1;
	}

	/** Encrypted scripts are not decoded: nothing is loaded and an error is reported. */
	public synchronized int LdoEncFile(String fileName) {
		push(LuaValue.valueOf("encrypted script not supported: " + fileName));
		return 1;
	}

	public synchronized void getField(int index, String key) {
		push(table(index).get(key));
	}

	/** Pops the top value into table[key]. */
	public synchronized void setField(int index, String key) {
		LuaValue table = table(index);
		table.set(key, pop());
	}

	public synchronized void pushString(String s) {
		push(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
	}

	/**
	 * Calls the function below the nArgs arguments and leaves nResults results. Unlike a plain
	 * lua_call, a Lua error is thrown as a LuaException with the stack cleared of the call.
	 */
	public synchronized void call(int nArgs, int nResults) throws LuaException {
		LuaValue[] args = new LuaValue[nArgs];
		for (int i = nArgs - 1; i >= 0; i--) {
			args[i] = pop();
		}
		LuaValue function = pop();
		Varargs results;
		try {
			results = function.invoke(LuaValue.varargsOf(args));
		} catch (LuaError e) {
			throw new LuaException(e.getMessage());
		}
		for (int i = 1; i <= nResults; i++) {
			push(results.arg(i));
		}
	}

	public synchronized void pop(int n) {
		for (int i = 0; i < n; i++) {
			pop();
		}
	}

	public synchronized boolean isString(int index) {
		return at(index).isstring();
	}

	public synchronized boolean isNil(int index) {
		return at(index).isnil();
	}

	public synchronized String toString(int index) {
		LuaValue v = at(index);
		return v.isstring() ? v.tojstring() : null;
	}

	public synchronized LuaObject getLuaObject(String globalName) {
		return new LuaObject(globals.get(globalName));
	}

	private void push(LuaValue v) {
		stack.add(v);
	}

	private LuaValue pop() {
		return stack.isEmpty() ? LuaValue.NIL : stack.remove(stack.size() - 1);
	}

	private LuaValue at(int index) {
		int i = index < 0 ? stack.size() + index : index - 1;
		return i >= 0 && i < stack.size() ? stack.get(i) : LuaValue.NIL;
	}

	private LuaValue table(int index) {
		return index == LUA_GLOBALSINDEX.intValue() ? globals : at(index);
	}
}
