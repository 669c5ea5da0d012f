package kr.co.sysavan.sspatcher;

import java.util.concurrent.Executor;

/**
 * A background task run on a given executor (what the libraries use in place of AsyncTask).
 */
public abstract class SSAsyncTask<Params, Progress, Result> {
    protected abstract Result doInBackground2(Params... params);

    @SafeVarargs
    public final void execute(Executor executor, final Params... params) {
        executor.execute(new Runnable() {
            @Override public void run() {
                doInBackground2(params);
            }
        });
    }

    /** A task with no parameters and no result. */
    public abstract static class VoidAsyncTask extends SSAsyncTask<Void, Void, Void> {
        protected abstract void runInBackground();

        @Override protected final Void doInBackground2(Void... params) {
            runInBackground();
            return null;
        }
    }
}
