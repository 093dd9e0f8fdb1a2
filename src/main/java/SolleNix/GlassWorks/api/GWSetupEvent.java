/*
 * Setup-phase event that also keeps the stage left behind and passes menu items to GWSetup.
 */
package SolleNix.GlassWorks.api;

public class GWSetupEvent extends GWEvent {
	
	int previousstage;
	
	public GWSetupEvent(Object source,boolean exit,int stage,int previousstage){
		super(source,exit,stage);
		this.previousstage = previousstage;
	}
	
	/**
	 * The source must be a GWSetup, so this cast differs from GWEvent's.
	 */
	public void addSetupMenuItem(String matchingtext,int stage){
		((SolleNix.GlassWorks.setup.GWSetup)source).addMenuItem(matchingtext,stage);
	}
	
	public int getPreviousStage(){
		return previousstage;
	}
}
