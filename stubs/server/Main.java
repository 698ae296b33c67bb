package server;

/**
 * Runs the server API stand-in ({@link StubServer}) alone: {@code java -cp <classes>:<gson> server.Main [port]}
 * from the project root (or with -Dstub.root=<project root>); port 0 or none = a free port.
 */
public final class Main {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        StubServer s = StubServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Server stand-in at " + s.getBaseUrl() + " (data: " + s.data + ")");
        Thread.currentThread().join();
    }
}
