/*
 * Holds a single lazily made PluginManager for ServerPlugin, created on the first getInstance
 * call.
 */
package psi.bioreactor.server.plugin;

import psi.bioreactor.core.plugin.PluginManager;

/**
 * The ServerPlugins on the class path.
 */
public class ServerPluginManager extends PluginManager<ServerPlugin> {

  private static ServerPluginManager instance;

  private ServerPluginManager() {
    super(ServerPlugin.class);
  }

  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public static synchronized ServerPluginManager getInstance() {
    if (instance == null) {
      instance = new ServerPluginManager();
    }
    return instance;
  }
}
