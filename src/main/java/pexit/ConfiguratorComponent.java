package pexit;

/**
 * Allows for custom components in a Configurator.
 *
 */
public interface ConfiguratorComponent {
  /**
   * Update the item's visible state.
   */
  void changedValue(Object newValue);

  /**
   * Apply any changes to the underlying data.
   */
  void apply();
} // ConfiguratorComponent
