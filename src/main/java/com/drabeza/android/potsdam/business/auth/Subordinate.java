/*
 * Immutable holder for the values that identify a subordinate account and its supervisor, which
 * the subordinate registration and switch code reads.
 */
package com.drabeza.android.potsdam.business.auth;

public class Subordinate {
	private final String mKiwiEmail;
	private final String mKiwiToken;
	private final String mKiwiInstallId;
	
	private final String mSupervisorUserId;
	private final String mSubordinateGraphId;
	
	private final String mPushToken;
	
	/**
	 * All parameters are strings and their order differs from the field order, so callers must
	 * pass them in exactly this order.
	 */
	public Subordinate(String supervisorUserId,
					   String kiwiInstallId,
					   String kiwiToken,
					   String kiwiEmail,
					   String subordinateGraphId,
					   String pushToken) {
		mSupervisorUserId = supervisorUserId;
		mKiwiInstallId = kiwiInstallId;
		mKiwiToken = kiwiToken;
		mKiwiEmail = kiwiEmail;
        mSubordinateGraphId = subordinateGraphId;
        mPushToken = pushToken;
	}
	
	public String kiwiInstallId() {
		return mKiwiInstallId;
	}
	
	public String kiwiToken() {
		return mKiwiToken;
	}
	
	public String kiwiEmail() {
		return mKiwiEmail;
	}
	
	public String supervisorUserId() {
		return mSupervisorUserId;
	}
	
	/**
	 * The switch code uses this id to open the subordinate's preference store and stores it as the
	 * current user id.
	 */
	public String subordinateGraphId() {
		return mSubordinateGraphId;
	}

	public String pushToken() { return mPushToken;}
}
