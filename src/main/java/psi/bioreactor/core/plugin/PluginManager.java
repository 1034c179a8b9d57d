/*
 * Loads every service provider of one kind at construction and keeps them in a list for the life
 * of the manager. Subclasses choose the kind through the protected constructor.
 */
package psi.bioreactor.core.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;
import java.util.logging.Logger;

/**
 * The plugins of one kind P, loaded once with ServiceLoader (META-INF/services/&lt;P's name&gt;).
 */
public class PluginManager<P> {

  private static final Logger logger = Logger.getLogger(PluginManager.class.getName());
  private final List<P> plugins = new ArrayList<>();

  protected PluginManager(Class<P> kind) {
    for (P plugin : ServiceLoader.load(kind)) {
      plugins.add(plugin);
    }
    logger.info(kind.getSimpleName() + " plugins loaded: " + plugins.size());
  }

  public Collection<P> plugins() {
    // A read-only view of the list, not a copy.
    return Collections.unmodifiableList(plugins);
  }
}
