/*
 * Runs queued RequestTasks one at a time on a single worker thread. enqueue adds a task and starts
 * or wakes the worker; run polls the queue, calls prepare, sends the HTTP request, and lets
 * handleResponse decide whether to send again, with waits between tries. The queue is guarded by
 * its own monitor, idle waits use lock, and retry waits use the thread's own monitor, which cancel
 * notifies. cancel sets stopped and clears the queue, which ends both the retry loop and the run
 * loop.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;

public class NetworkRequestThread extends Thread {
    static final String TAG;
    private Queue<RequestTask> queue;
    /**
     * Holds prepare's result, then the negation of handleResponse; while it is true the current
     * task is sent again.
     */
    private boolean shouldRetry;
    private volatile boolean stopped;
    /**
     * Set by run when the queue is empty and cleared by enqueue; the worker sleeps on lock while
     * it is true.
     */
    private volatile boolean idle;
    private Object lock;

    public NetworkRequestThread() {
        this.queue = new LinkedList<RequestTask>();
        this.shouldRetry = false;
        this.stopped = false;
        this.idle = false;
        this.lock = new Object();
    }

    public synchronized void enqueue(final RequestTask task) {
        this.stopped = false;
        synchronized (this.queue) {
            // A task equal to one already queued is dropped.
            if (!this.queue.contains(task)) {
                this.queue.add(task);
            }
        }
        // Starts the worker once. A worker that cancel ended cannot start again.
        if (this.getState() == Thread.State.NEW) {
            this.start();
        }
        // Wakes a worker parked on lock; a worker still busy with a task finds the new one on its
        // next poll.
        if (this.idle) {
            synchronized (this.lock) {
                this.idle = false;
                this.lock.notify();
            }
        }
    }

    public void cancel() {
        this.stopped = true;
        this.queue.clear();
        if (this.isAlive()) {
            synchronized (this) {
                // Wakes a retry wait on this thread's monitor so the retry loop sees stopped at
                // once.
                this.notifyAll();
            }
        }
        if (this.idle) {
            synchronized (this.lock) {
                this.lock.notify();
            }
        }
    }

    @Override
    public void run() {
        while (!this.stopped || !this.queue.isEmpty()) {
            RequestTask task = null;
            synchronized (this.queue) {
                task = this.queue.poll();
            }
            if (task != null) {
                // A false prepare skips the task without sending anything.
                this.shouldRetry = task.prepare();
                int i = 0;
                while (!this.stopped && this.shouldRetry) {
                    ++i;
                    HttpURLConnection connection = null;
                    OutputStream output = null;
                    InputStream input = null;
                    try {
                        final URL url = new URL(task.getUrl());
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(30000);
                        connection.setReadTimeout(30000);
                        connection.setDoInput(true);
                        // Only a POST with a non-empty body writes one; the same encoding value
                        // goes in both headers.
                        if (task.getMethod() == RequestTask.METHOD_POST && task.getBody() != null && task.getBody().length > 0) {
                            connection.setDoOutput(true);
                            connection.setRequestProperty("Accept-Encoding", task.getEncoding());
                            connection.setRequestProperty("Content-Encoding", task.getEncoding());
                            output = new BufferedOutputStream(connection.getOutputStream(), task.getBody().length);
                            output.write(task.getBody());
                            output.flush();
                        }
                        final int responseCode = connection.getResponseCode();
                        task.setResponseCode(responseCode);
                        // An error response (400 and up) skips reading the body, because
                        // getInputStream throws for error codes. The task still receives the code.
                        if (responseCode >= 400) {
                            input = null;
                        } else {
                            input = new BufferedInputStream(connection.getInputStream(), 8000);
                            task.setResponseBody(MetricaUtils.readAll(input));
                        }
                        // An exception before this line leaves shouldRetry unchanged, so a failed
                        // connection counts as a try and is repeated.
                        this.shouldRetry = !task.handleResponse();
                    } catch (Exception ex) {
                    } finally {
                        if (output != null) {
                            try {
                                output.close();
                            } catch (IOException ex2) {}
                        }
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException ex3) {}
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                    // Caps tries at four: after the fourth try i is 4 and the retry loop ends.
                    if (i > 3) {
                        this.shouldRetry = false;
                    }
                    if (this.shouldRetry) {
                        try {
                            synchronized (this) {
                                // Waits 5 s after tries 1 and 2 and 15 s after try 3, since i % 3
                                // is 0 only when i is 3. enqueue can run during the wait because
                                // wait releases this monitor.
                                this.wait((i % 3 == 0) ? 15000 : 5000);
                            }
                        } catch (Exception ex4) {}
                    }
                }
            }
            synchronized (this.queue) {
                if (this.queue.isEmpty()) {
                    this.idle = true;
                }
            }
            synchronized (this.lock) {
                try {
                    // Loops so a spurious wakeup does not end the idle wait; enqueue clears idle
                    // and cancel sets stopped.
                    while (this.idle && !this.stopped) {
                        this.lock.wait();
                    }
                } catch (InterruptedException ex5) {
                }
            }
        }
    }

    static {
        TAG = NetworkRequestThread.class.getSimpleName();
    }
}
