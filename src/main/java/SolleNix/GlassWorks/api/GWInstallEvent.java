/*
 * Install-phase event that adds a sub-position to the stage and casts its source to GWInstall.
 */
package SolleNix.GlassWorks.api;

public class GWInstallEvent extends GWEvent {
	
	private int subposition;
	
	public GWInstallEvent(Object source,boolean exit,int stage,int subposition){
		super(source,exit,stage);
		this.subposition = subposition;
	}
	
	public int getSubPosition(){
		return subposition;
	}
	
	/**
	 * Silent when either GWInstall flag is set, so both must be false for an interactive install.
	 */
	public boolean isSilentInstall(){
		return ((SolleNix.GlassWorks.install.GWInstall)source).defaultoptions || ((SolleNix.GlassWorks.install.GWInstall)source).preconfig;
	}
}
