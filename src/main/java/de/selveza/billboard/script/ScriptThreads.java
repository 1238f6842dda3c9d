package de.selveza.billboard.script;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** Shared service threads for script machines. */
final class ScriptThreads {
    /** The hard stop for script slices. */
    static final ScheduledExecutorService ALARM = Executors.newSingleThreadScheduledExecutor(
        Thread.ofPlatform().daemon().name("Billboard Script Alarm").factory());

    /** Pool for image work. */
    static final ExecutorService IMAGES = Executors.newFixedThreadPool(2,
        Thread.ofPlatform().daemon().name("Billboard Script Images ", 1).factory());

    /**
     * No instances. Both executors use daemon threads, so they never keep the JVM from exiting.
     */
    private ScriptThreads() {
    }
}
