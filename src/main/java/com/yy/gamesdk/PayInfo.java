/*
 * Mutable holder for the details of one purchase: price, amount, server and role, product identity
 * and count, and a free-form extra string. Every field is public and also has a plain getter and
 * setter, so callers may use either. No value is checked or defaulted here beyond Java's own zero
 * and null. In the shown code, YYGame.pay passes an instance straight to Pay.pay.
 */
package com.yy.gamesdk;

public class PayInfo {
	public static final String GAMEID = "gameId";
	public static final String TOKEN = "token";
	public static final String PRICE = "price";
	public static final String SERVERID = "serverId";
	public static final String ROLEID = "roleId";
	public static final String ITEMID = "itemId";
	public static final String ITEMNAME = "itemName";
	public static final String ITEMNUM = "itemNum";
	public static final String CPARAM = "cparam";
	public static final String AMOUNT = "amount";
	public static final String NICKNAME = "nickname";

	/**
	 * Float and int fields start at zero and String fields at null until they are set, and nothing
	 * here rejects a negative or zero price or count.
	 */
	public float mPrice;
	public String mUserData;
	public float mAmount;
	public String mServerId;
	public String mRoleId;
	public String mRoleName;
	public String mProductId;
	public String mProductName;
	public int mProductCount;

	public void setPrice(float price) {
		mPrice = price;
	}

	public float getPrice() {
		return mPrice;
	}

	/**
	 * The extra data lives in mUserData, and the ExtData getter and setter are the only accessors
	 * that use that name for it.
	 */
	public String getExtData() {
		return mUserData;
	}

	public void setExtData(String userData) {
		mUserData = userData;
	}

	public float getAmount() {
		return mAmount;
	}

	/**
	 * The boxed Float is auto-unboxed into the primitive field, so passing null throws a
	 * NullPointerException.
	 */
	public void setAmount(Float mAmount) {
		this.mAmount = mAmount;
	}

	public String getServerId() {
		return mServerId;
	}

	public void setServerId(String mServerId) {
		this.mServerId = mServerId;
	}

	public String getRoleId() {
		return mRoleId;
	}

	public void setRoleId(String mRoleId) {
		this.mRoleId = mRoleId;
	}

	public String getRoleName() {
		return mRoleName;
	}

	public void setRoleName(String mRoleName) {
		this.mRoleName = mRoleName;
	}

	public String getProductId() {
		return mProductId;
	}

	public void setProductId(String mProductId) {
		this.mProductId = mProductId;
	}

	public String getProductName() {
		return mProductName;
	}

	public void setProductName(String mProductName) {
		this.mProductName = mProductName;
	}

	public int getProductCount() {
		return mProductCount;
	}

	public void setProductCount(int mCount) {
		this.mProductCount = mCount;
	}

}
