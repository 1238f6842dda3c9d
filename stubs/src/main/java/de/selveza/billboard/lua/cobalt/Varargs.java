// Stand-in for the mod's Cobalt Lua VM (Varargs): several Lua values, backed by LuaJ's.
package de.selveza.billboard.lua.cobalt;

/** The values passed to or returned from a function. A single value is a LuaValue. */
public class Varargs {
    final org.luaj.vm2.Varargs value;

    Varargs(org.luaj.vm2.Varargs value) {
        this.value = value;
    }

    static Varargs of(org.luaj.vm2.Varargs values) {
        return values instanceof org.luaj.vm2.LuaValue value ? LuaValue.of(value) : new Varargs(values);
    }

    /** The LuaJ values behind these (host plumbing). */
    public org.luaj.vm2.Varargs luaj() {
        return value;
    }

    /** The value at index, counting from 1; nil past the end. */
    public LuaValue arg(int index) {
        return LuaValue.of(value.arg(index));
    }

    public LuaValue first() {
        return LuaValue.of(value.arg1());
    }
}
