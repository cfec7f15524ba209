package com.alnolia.dorvelix.authenticator.common.asm.command;

/**
 * The response data of an ASM GetRegistrations: the app IDs with their key IDs.
 */
public class GetRegistrationsOut {
	private AppRegistration[] appRegs;

	public AppRegistration[] getAppRegs() {
		return appRegs;
	}

	public void setAppRegs(AppRegistration[] appRegs) {
		this.appRegs = appRegs;
	}
}
