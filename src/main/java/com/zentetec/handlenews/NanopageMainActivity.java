/*
 * Adds nothing of its own; all behavior comes from StartupActivity.
 */
package com.zentetec.handlenews;

public class NanopageMainActivity extends StartupActivity {

}
