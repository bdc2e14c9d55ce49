// Stand-in for the sing-box core's libbox (native, not loadable on the JVM): the entry points the project calls.
package io.nekohasekai.libbox;

import java.io.File;

import org.json.JSONObject;

public final class Libbox {
    /** The stand-in's own version; the real core reports its build. */
    static final String VERSION = "1.0.0-stand-in";

    private static volatile SetupOptions setupOptions;

    private Libbox() {
    }

    public static void setup(SetupOptions options) throws Exception {
        requireDirectory(options.basePath);
        requireDirectory(options.workingPath);
        requireDirectory(options.tempPath);
        setupOptions = options;
    }

    private static void requireDirectory(String path) throws Exception {
        if (path == null || !new File(path).isDirectory()) {
            throw new Exception("not a directory: " + path);
        }
    }

    /** Throws unless the text is a JSON object. */
    public static void checkConfig(String config) throws Exception {
        new JSONObject(config);
    }

    public static String version() {
        return VERSION;
    }

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler, options);
    }
}
