// Stand-in for the dex-to-native protector's loader (np.dcc.protect.EntryPoint), which loads a native
// library holding MainActivity's method bodies. Those bodies are written in Java in MainActivity, so
// there is nothing to bind.
package np.dcc.protect;

public final class EntryPoint {
    private EntryPoint() {
    }

    /** Binds nothing: the protected class's methods have Java bodies. */
    public static void stub(int classIndex) {
    }
}
