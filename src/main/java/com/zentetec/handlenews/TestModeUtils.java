/*
 * Stores and reads a test-mode flag in the private "test_mode" preferences, with false when unset.
 * Also recognizes a six-key volume sequence that callers can use to switch the flag; the two
 * static fields are not touched here.
 */
package com.zentetec.handlenews;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.util.ArrayList;

/**
 * 测试模式工具类
 */
public class TestModeUtils {
	public static boolean isTestMode = false;

	public static boolean isTestModeLoaded = false;

	/**
	 * 设置应用程序的模式
	 */
	public static void setTestMode(Context context, boolean isTestMode_) {
		SharedPreferences settings = context.getSharedPreferences("test_mode",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("is_test_mode", isTestMode_);
		editor.commit();
	}

	/**
	 * 读取程序的运行模式
	 */
	public static boolean readTestMode(Context context) {
		SharedPreferences settings = context.getSharedPreferences("test_mode",
				Context.MODE_PRIVATE);

		return settings.getBoolean("is_test_mode", false);
	}

	/**
	 * Returns true only when the list holds exactly six key codes matching up, down, down, up, up,
	 * up, and clears it on success. Shorter lists are kept so the caller can keep appending. A
	 * list of six or more that does not match is cleared, so a wrong key starts the sequence over.
	 */
	public static boolean checkKeySeq(ArrayList<Integer> keySeq) {
		if (keySeq.size() != 6) {
			if (keySeq.size() >= 6) {
				keySeq.clear();
			}
			return false;
		}

		int[] seq = new int[] { KeyEvent.KEYCODE_VOLUME_UP,
				KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN,
				KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP,
				KeyEvent.KEYCODE_VOLUME_UP };

		for (int i = 0; i < 6; i++) {
			if (keySeq.get(i).intValue() != seq[i]) {
				if (keySeq.size() >= 6) {
					keySeq.clear();
				}
				return false;
			}
		}

		keySeq.clear();

		return true;
		
	}
	
}
