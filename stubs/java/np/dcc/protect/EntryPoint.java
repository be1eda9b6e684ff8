package np.dcc.protect;

/**
 * Stand-in for the native protector's runtime, which registered the hidden body of
 * SgeActivity.onCreate. That body is now Java, so there is nothing left to register.
 */
public final class EntryPoint {
    private EntryPoint() {}

    public static void stub(int id) {
    }
}
