package com.fs.interfaces;

/**
 * A class that tells its package's change notes and its revision.
 */
public interface VersionDefinitionInterface {
  /**
   * Returns the change notes; fetchVersion returns the revision.
   */
  String fetchDefinition();

  String fetchVersion();
}
