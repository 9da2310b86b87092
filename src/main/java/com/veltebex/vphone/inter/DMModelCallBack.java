/*
 * Groups the callback interfaces used to report results, call state, handle state and pushed
 * messages; the outer class holds no state. DMMsgListener has no access modifier, so only code in
 * this package can refer to it.
 */
package com.veltebex.vphone.inter;

import com.veltebex.vphone.config.DMCallState;
import com.veltebex.vphone.entity.VideoDeviceEntity;
import com.veltebex.vphone.exception.DMException;

public class DMModelCallBack {
	interface DMMsgListener {
		
		/**
		 * 主动上报的message
		 * 
		 * @param msg
		 */
		public void messageReceived(String msg);

		public void controlMsgReceived(int command, String msg);
		
		public void onCallPreviewMsgReceived(VideoDeviceEntity device);

		// 双音频吞吐
		public void dtmfMsgReceived(int dtmf);

	}

	public interface DMCallback {
		public void setResult(int result, DMException e);
	}

	public interface DMHandleListener {
		public void onHandleStateReceived(int state);
	}

	public interface DMCallStateListener {

		public void callState(DMCallState state, String from);

	}
}
