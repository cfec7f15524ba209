/*
 * Holds request data for one billing operation: a fixed id of 1001, an operation of "ISSUE" when
 * the flag is true or "UPDATE" otherwise, the bill argument passed through
 * BillParam.makeBillParam, plus opp, connection info and an optional opcParam. A constructor sets
 * each field once, and getters read them.
 */
package com.dalronia.cloud;

import com.dalronia.certmanager.BillParam;

public class BillInfo {
	private final int id;
	private final String operation;
	private String opcParam;
	private final String billArg;
	private final String opp;
	private final String connectInfo;

	/**
	 * Leaves opcParam null; the five-argument constructor supplies it.
	 */
	public BillInfo(final boolean flag, final String billArg, final String opp, final String connectInfo) {
		super();
		this.id = 1001;
		this.operation = (flag == true) ? "ISSUE" : "UPDATE";
		this.opcParam = null;
		this.billArg = BillParam.makeBillParam(billArg);
		this.opp = opp;
		this.connectInfo = connectInfo;
	}
	
	public BillInfo(final boolean flag, final String opcParam, final String billArg, final String opp, final String connectInfo) {
		super();
		this.id = 1001;
		this.operation = (flag == true) ? "ISSUE" : "UPDATE";
		this.opcParam = opcParam;
		this.billArg = BillParam.makeBillParam(billArg);
		this.opp = opp;
		this.connectInfo = connectInfo;
	}

	public int getID() {
		return this.id;
	}

	public String getOperation() {
		return this.operation;
	}

	public String getBillArgument() {
		return this.billArg;
	}

	public String getOPP() {
		return this.opp;
	}
	
	public String getConnectInfo() {
		return this.connectInfo;
	}

	public String getOpcParam() { return this.opcParam; }
}
