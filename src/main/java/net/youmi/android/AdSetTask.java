/*
 * Runnable that calls AdSeted on its owner's field a, passing the owner, and discards any
 * exception.
 */
package net.youmi.android;

/**
 * 通知广告已设置
 *
 */
class AdSetTask implements Runnable {
    final k1 task;

    AdSetTask(k1 owner) {
        this.task = owner;
    }

    @Override
    public void run() {
        try {
            this.task.a.AdSeted(this.task);
        } catch (Exception e) {
        }

    }
}
