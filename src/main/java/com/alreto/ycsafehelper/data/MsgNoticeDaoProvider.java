package com.alreto.ycsafehelper.data;

import android.content.Context;

import com.alreto.ycsafehelper.domain.Msg_Notice;

/**
 * msg_notice表操作
 * 
 */
public class MsgNoticeDaoProvider {
	private static MsgNoticeDao<Msg_Notice> dao;
	private static Context context;

	/**
	 * Keeps one dao for the process; the context given on later calls does not rebuild it.
	 */
	public static synchronized MsgNoticeDao<Msg_Notice> getDao(Context context) {
		MsgNoticeDaoProvider.context = context;
		if (dao == null) {
			dao = new MsgNoticeDao<>(context);
		}

		return dao;
	}
}
