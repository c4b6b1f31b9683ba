// Stand-in for net.youmi.android.k1, an internal class of the Youmi ads SDK that the given
// AdSetTask reports to: "ad set" is passed to its listener a. Nothing creates one, as no ad is ever
// loaded.
package net.youmi.android;

class k1 {
	interface AdSetListener {
		void AdSeted(k1 task);
	}

	AdSetListener a;
}
