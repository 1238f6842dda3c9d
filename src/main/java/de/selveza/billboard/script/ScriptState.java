package de.selveza.billboard.script;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** State of a Script Box as a block state property. */
public enum ScriptState implements StringRepresentable {
    STOPPED,
    RUNNING,
    ERROR;

    @Override
    public String getSerializedName() {
        // Lower-case names are the property values: "stopped", "running", "error".
        return name().toLowerCase(Locale.ROOT);
    }
}
