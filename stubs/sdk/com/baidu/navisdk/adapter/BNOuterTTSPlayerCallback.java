// Stand-in for the navigation SDK: the outer text-to-speech player the engine would drive.
package com.baidu.navisdk.adapter;

public interface BNOuterTTSPlayerCallback {
	int getTTSState();

	int playTTSText(String speech, int bPreempt);

	void initTTSPlayer();

	void releaseTTSPlayer();

	void stopTTS();

	void pauseTTS();

	void resumeTTS();

	void phoneCalling();

	void phoneHangUp();
}
