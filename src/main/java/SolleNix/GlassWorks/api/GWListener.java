/*
 * Callback pair, one for setup-stage and one for install-stage events.
 */
package SolleNix.GlassWorks.api;

public interface GWListener extends java.util.EventListener {
	void setupStageChanged(GWSetupEvent e);
	void installStageChanged(GWInstallEvent e);
}
