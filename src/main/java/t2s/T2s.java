/*
 * Exposes native start and stop calls; loading this class first initializes Seq, then runs native
 * _init.
 */
package t2s;

import go.Seq;

public abstract class T2s {
    static {
        // Calling Seq.touch first makes Seq's static initialization complete before _init runs.
        Seq.touch();
        _init();
    }

    private T2s() {}

    private static native void _init();

    public static void touch() {
        // Start initialization of the Go runtime.
    }

    public static native void start(long fd, String configDir, long logLevel);

    public static native void stop();
}
