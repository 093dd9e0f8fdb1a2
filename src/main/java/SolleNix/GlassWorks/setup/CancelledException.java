package SolleNix.GlassWorks.setup;

/**
 * Thrown when the user declines the uninstall confirmation; goForward catches it.
 */
public class CancelledException extends RuntimeException
{
}
