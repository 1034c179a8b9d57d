// STAND-IN: stands in for the product's licence verifier, which cannot be had here.
// It refuses every feature; no key, setting or test may make it grant one.
package psi.bioreactor.core.license;

/**
 * Stand-in for the licence verifier: no feature is licensed.
 */
public final class License {

  private License() {
  }

  public static boolean isLicensed(Feature feature) {
    return false;
  }
}
