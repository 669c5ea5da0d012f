/*
 * Downloads the file for an AlbumItem over HTTP on a background AsyncTask and reports the result
 * to a listener on the main thread. The item's title is used as the request URL. The response body
 * is streamed into a private local file whose path is derived the same way WebData derives
 * localPath. The singleton holds one OkHttpClient that every task reuses.
 */
package kr.co.sysavan.bodlebookiap;

import android.os.AsyncTask;

import java.io.IOException;

import kr.co.sysavan.bodlebookiap.ui.AlbumItem;
import kr.co.sysavan.sspatcher.FileHelper2;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

//파일다운로더
public class FileDownloader {
    private static FileDownloader sInstance = null;

    private FileDownloader() {
    }

    /**
     * Creates the one instance lazily; the second null check inside the lock stops two threads
     * that both saw null from each building an instance.
     */
    public static FileDownloader getInstance() {
        if (sInstance == null) {
            synchronized (FileDownloader.class) {
                if (sInstance == null)
                    sInstance = new FileDownloader();
            }
        }
        return sInstance;
    }

    /**
     * A new task is created per call, because an AsyncTask instance can be executed only once.
     */
    public void download(AlbumItem item, DownloadListener listener) {
        new DownloadTask(listener).execute(item);
    }

    //==============================================================================================
    //DownloadTask
    //==============================================================================================
    private class DownloadTask extends AsyncTask<AlbumItem, Void, AlbumItem> {
        private DownloadListener listener;

        private DownloadTask(DownloadListener listener) {
            this.listener = listener;
        }

        /**
         * Three outcomes reach the listener: the item with downloaded set true on HTTP 200, null
         * on any other status, and the item with downloaded set false when the request or the file
         * write throws IOException.
         */
        protected AlbumItem runDownload(AlbumItem... input) {
            AlbumItem item = input[0];

            Request request = new Request.Builder()
                    .url(item.getTitle())
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();

            try {
                Response response = httpClient.newCall(request).execute();

                //http요청 성공
                if (response.code() == 200) {
                    String localPath = BookDataManager.stripProductPrefix(item.getTitle());

                    // The body is streamed straight into the file rather than held in memory
                    // first.
                    BufferedSink sink = Okio.buffer(Okio.sink(FileHelper2.getPrivateLocalFile2(localPath)));
                    sink.writeAll(response.body().source());
                    sink.close();

                    item.setDownloaded(true);
                } else {
                    // No downloaded flag is changed on this path, and the listener receives null
                    // rather than the item.
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                item.setDownloaded(false);
            }
            return item;
        }

        //==========================================================================================
        public void deliverResult(AlbumItem item) {
            if (listener != null)
                listener.onDownloadComplete(item);
        }

        //==========================================================================================
        @Override
        protected AlbumItem doInBackground(AlbumItem... params) {
            return runDownload(params);
        }

        @Override
        public void onPostExecute(AlbumItem result) {
            // onPostExecute runs on the main thread, so the listener may update views directly.
            deliverResult(result);
        }
    }

    //==============================================================================================
    private OkHttpClient httpClient = new OkHttpClient();

    //==============================================================================================
    //리스너
    //==============================================================================================
    public interface DownloadListener {
        /**
         * ddi is null when the server answered with a status other than 200.
         */
        void onDownloadComplete(AlbumItem ddi);
    }
}
