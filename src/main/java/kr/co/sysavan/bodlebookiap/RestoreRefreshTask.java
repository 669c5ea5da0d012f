/*
 * Defers a full refresh of the MainActivity it was built with: run itself only queues a second
 * runnable on the activity's handler, and that runnable calls refreshAll(true) 1500 ms later.
 */
package kr.co.sysavan.bodlebookiap;

class RestoreRefreshTask implements Runnable {

    final MainActivity activity;

    RestoreRefreshTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Waits 1500 ms and then refreshes with fromNetwork true on the handler's thread.
        activity.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.refreshAll(true);
            }
        }, 1500);
    }
}
