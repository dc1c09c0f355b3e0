/*
 * Singleton access to the Good_Receiver_Address table through DbManager, keyed by the address id.
 * Saving first deletes any row with the same id, so a save inserts or replaces.
 */
package com.alreto.ycsafehelper.data;

import com.alreto.ycsafehelper.domain.GoodReceiverAddress;
import com.alreto.ycsafehelper.util.Logger;

public class GoodReceiverAddressDao {

	private static GoodReceiverAddressDao instance;

	private GoodReceiverAddressDao(){}
	
	/**
	 * Synchronized so that two threads calling this for the first time at once still share one
	 * instance.
	 */
	public static synchronized GoodReceiverAddressDao getInstance(){
		if(instance==null){
			instance = new GoodReceiverAddressDao();
		}
		return instance;
	}

	public Integer save(GoodReceiverAddress goodReceiverAddress) {
		delete(goodReceiverAddress.id);
		Logger.info("GoodReceiverAddressDbDao", ">>>>>>>>updateGoodReceiverAddress："+goodReceiverAddress.id);
		return DbManager.getInstance().save("Good_Receiver_Address", goodReceiverAddress);
	}
	
	public void delete(String goodreceiveraddressid){
		DbManager.getInstance().delete("Good_Receiver_Address", goodreceiveraddressid);
	}

	/**
	 * 根据id查询
	 * @param id
	 * @return 根据id查询
	 */
	public GoodReceiverAddress findById(String id) {
		return (GoodReceiverAddress) DbManager.getInstance().findById("Good_Receiver_Address", id, new GoodReceiverAddress());
	}
}
