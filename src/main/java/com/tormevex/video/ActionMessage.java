/*
 * Fills a Message taken from the global pool with a what code and a payload.
 */
package com.tormevex.video;

import android.os.Message;

class ActionMessage {
	static Message obtain(int what, Object obj) {
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = obj;
		return msg;
	}
}
