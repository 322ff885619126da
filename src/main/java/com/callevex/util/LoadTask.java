/*
 * Downloads a URL to filePath on its own thread in 4096-byte chunks, checking a cancel flag before
 * connecting, after connecting, after each chunk and after the streams close. A cancelled download
 * has its file deleted but still reports onFinish, so the listener sees cancel and success alike.
 * Any exception reports onError with an empty message.
 */
package com.callevex.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class LoadTask extends Thread{

    private String url;
    private String filePath;
    private volatile boolean cancelled;
    private LoadListener listener;

    public interface LoadListener{
        public void onFinish();
        public void onError(String msg);
    }

    public LoadTask(String url, String filePath,LoadListener listener) {
        this.url = url;
        this.filePath = filePath;
        this.listener = listener;
    }

    private boolean cancelIfRequested() {
        if (cancelled) {
            deleteFile();
            return true;
        }

        return false;
    }

    private void deleteFile() {
        try {
            new File(filePath).delete();
        } catch (Exception e) {
        }
    }

    /**
     * Sets the flag instead of interrupting the thread, so a blocked connect or read carries on
     * and the loop's sleep is never cut short. Cancellation takes effect at the next check.
     */
    @Override
    public void interrupt() {
        cancelled = true;
    }

    protected void onProgressUpdate(Integer... values) {
    }

    protected void onPostExecute() {
        if (listener != null)
            listener.onFinish();
    }

    public void run() {
        super.run();
        try {
            if(cancelIfRequested())
            {
                onPostExecute();
                return;
            }

            // Connect with url string.
            URLConnection connection = new URL(url).openConnection();
            connection.connect();

            if(cancelIfRequested())
            {
                onPostExecute();
                return;
            }

            int lengthOfFile = connection.getContentLength();

            InputStream input = new BufferedInputStream(connection.getInputStream());
            File file = new File(filePath);
            // The FileOutputStream below truncates an existing file, so an old file is overwritten
            // rather than appended to.
            if (!file.exists())
                file.createNewFile();
            // Both streams are closed, on a cancel or a failed read or write too, before a
            // cancelled download's file is deleted.
            try (input; OutputStream output = new FileOutputStream(file)) {
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // total is a long, so total * 100 cannot overflow int past about 21 MB; for
                    // example, 2048 of 8192 bytes gives 25.
                    total += count;
                    // Publishing the progress....

                    onProgressUpdate((int) (total * 100 / lengthOfFile));
                    output.write(data, 0, count);
                    // The 10 ms pause per chunk caps throughput near 4096 bytes per 10 ms, about
                    // 400 KB per second.
                    Thread.sleep(10);
                    if(cancelled)
                        break;
                }

                output.flush();
            }
            if(cancelIfRequested())
            {
                onPostExecute();
                return;
            }
            onPostExecute();
        } catch (Exception e) {
            e.printStackTrace();
            if(listener != null)listener.onError("");
        }

    }
}
