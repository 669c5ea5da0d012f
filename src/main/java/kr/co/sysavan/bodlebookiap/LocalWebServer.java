/*
 * Holds one shared LocalWebServer, created on first use, that wraps a NanoHTTPD server serving
 * files from a root folder on a chosen port. The companion and the static accessors all read and
 * write the same static fields. Callers get the object through inst(), start the server, then
 * build loopback URLs that name a package file and an entry inside it.
 */
package kr.co.sysavan.bodlebookiap;

import java.io.File;
import java.io.IOException;

public final class LocalWebServer {
  private static LocalWebServer instance;
  public static final Companion Companion = new Companion();
  private static int defaultPort = 18080;
  private static String defaultRoot = "";
  private NanoHTTPD nanoHTTPD;

  // Static accessors used by the companion and the instance property
  public static final void setDefaultPortValue(int port) {
    LocalWebServer.defaultPort = port;
  }

  public static final void setDefaultRootValue(String root) {
    LocalWebServer.defaultRoot = root;
  }

  public static final void setInstanceValue(LocalWebServer server) {
    LocalWebServer.instance = server;
  }

  public static final int getDefaultPortValue() {
    return defaultPort;
  }

  public static final String getDefaultRootValue() {
    return defaultRoot;
  }

  public static final LocalWebServer getInstanceValue() {
    return instance;
  }

  public static final LocalWebServer inst() {
    return Companion.inst();
  }

  public final String convertToStreamFileUrl(String npkFile, String entityName) {
    String url;
    if (this.nanoHTTPD != null) {
      NanoHTTPD server = this.nanoHTTPD;
      url = String.format("http://127.0.0.1:%d/%s@%s",
          server != null ? Integer.valueOf(server.getPort()) : null, npkFile, entityName);
      if (url != null) {
        return url;
      }
    }

    url = String.format("http://127.0.0.1:%d/%s@%s", Integer.valueOf(defaultPort), npkFile, entityName);
    return url;
  }

  /**
   * Stopping keeps the nanoHTTPD reference, so convertToStreamFileUrl still reports that server's
   * port afterwards.
   */
  public final void stopWebServer() {
    NanoHTTPD server = this.nanoHTTPD;
    if (server != null) {
      server.stop();
    }
  }

  /**
   * Any earlier server is stopped first, so this object never runs two at once; if the constructor
   * throws, the field still points to the earlier, now stopped, server.
   */
  public final void startWebServer(int port, String root, NanoHTTPD.OnHTTPDStartListener l) {
    this.stopWebServer();

    try {
      File wwwroot = (new File(root)).getAbsoluteFile();
      this.nanoHTTPD = new NanoHTTPD(port, wwwroot, l);
    } catch (IOException e) {
      // the server stays stopped when it cannot be started
    }
  }

  public static final class Companion {
    private Companion() {}

    public static final LocalWebServer getInstance(Companion companion) {
      return LocalWebServer.getInstanceValue();
    }

    public static final void setInstance(Companion companion, LocalWebServer server) {
      LocalWebServer.setInstanceValue(server);
    }

    public final int getDefaultPort() {
      return LocalWebServer.getDefaultPortValue();
    }

    public final void setDefaultPort(int port) {
      LocalWebServer.setDefaultPortValue(port);
    }

    public final void setDefaultRoot(String root) {
      LocalWebServer.setDefaultRootValue(root);
    }

    public final String getDefaultRoot() {
      return LocalWebServer.getDefaultRootValue();
    }

    /**
     * The first call creates the shared object; later calls return that same object.
     */
    public final LocalWebServer inst() {
      if (getInstance(this) == null) {
        LocalWebServer.setInstanceValue(new LocalWebServer());
      }

      return LocalWebServer.getInstanceValue();
    }
  }
}
