// Stand-in for gomobile's go.Seq runtime, which isn't in any registry.
package go;

public abstract class Seq {
    private Seq() {}

    public static void touch() {
    }
}
