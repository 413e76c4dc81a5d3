/*
 * Callback receiving a LiveVideoDecoder when its work has finished.
 */
package com.drarenex.statussaver.utils;

import com.drarenex.statussaver.player.linkdecoders.LiveVideoDecoder;

public interface ILinkLoadedListener {

	public void onPostExecute(LiveVideoDecoder liveVideoDecoder);
}
