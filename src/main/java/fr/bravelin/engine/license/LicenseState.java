package fr.bravelin.engine.license;

/**
 * License state as the agent acts on it. {@link #FREE} = no license or invalid/stale token → the mono-instance
 * window + 50-player gate apply. Fail-open-to-free: any doubt about a valid paid token resolves to {@link #FREE}.
 */
public enum LicenseState {
  /**
   * Every failing check in LicenseVerifier returns this value.
   */
  FREE,
  LICENSED
}
