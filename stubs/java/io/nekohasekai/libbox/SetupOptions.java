// Stand-in for the sing-box core's libbox (native, not loadable on the JVM): the setup options the project sets.
package io.nekohasekai.libbox;

public final class SetupOptions {
    String basePath;
    String workingPath;
    String tempPath;
    int commandServerListenPort;
    String commandServerSecret;

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setWorkingPath(String workingPath) {
        this.workingPath = workingPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public void setCommandServerListenPort(int port) {
        this.commandServerListenPort = port;
    }

    public void setCommandServerSecret(String secret) {
        this.commandServerSecret = secret;
    }
}
