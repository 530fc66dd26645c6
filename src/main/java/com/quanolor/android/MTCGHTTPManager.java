/*
 * Runs HTTP requests on a shared fixed thread pool and sends each result to static native
 * callbacks keyed by the caller's id. load wraps the request in an HTTPCallable, wraps that in an
 * HTTPTask that points the callable back at its own future, and submits it at once. For a request,
 * the native side gets, in order: the status code, each header, the body in chunks of up to 8192
 * bytes, then onComplete. Any exception, including cancellation, stops that sequence where it is
 * and sends onError instead. Cancellation of the returned task is checked before connecting and
 * between body reads.
 */
package com.quanolor.android;

import android.os.Build;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class MTCGHTTPManager
{
    /**
     * Builds an immutable key/value pair of the kind load expects in its properties array.
     */
    public static HTTPHeaderEntry headerEntry(String key, String value)
    {
        return new HTTPHeaderEntry(key, value);
    }
    /**
     * Timeouts go straight to HttpURLConnection in milliseconds. properties and content must be
     * non-null arrays, since call reads their lengths; an empty content array sends no body.
     */
    public static HTTPTask load(long id,
                                int connectTimeout, int readTimeout, String url, String method,
                                Map.Entry<String, String>[] properties, byte[] content, boolean trusted)
    {
        HTTPCallable callable = new HTTPCallable(id, connectTimeout, readTimeout, url, method, properties, content, trusted);
        // The HTTPTask constructor sets callable.future, which must happen before execute because
        // call reads it to detect cancellation.
        HTTPTask task = new HTTPTask(callable);
        task.execute();
        return task;
    }


    private static class HTTPHeaderEntry extends AbstractMap.SimpleImmutableEntry<String, String>
    {
        public HTTPHeaderEntry(String key, String value)
        {
            super(key, value);
        }
    }
    private static class HTTPTask extends FutureTask<Long>
    {
        /**
         * One pool serves all requests, with max(4, processors + 1) threads: 2 processors give 4
         * threads, 8 give 9.
         */
        private static Executor executor;
        static
        {
            int nAvailableProcessors;
            // From API 17 the runtime count is used. Older releases count the cpuN entries in
            // sysfs and fall back to the runtime count if listing throws, including when listFiles
            // returns null.
            if (Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT)
            {
                nAvailableProcessors = Runtime.getRuntime().availableProcessors();
            }
            else
            {
                try
                {
                    File dir = new File("/sys/devices/system/cpu/");
                    File[] files = dir.listFiles(new CpuFilter());
                    nAvailableProcessors = files.length;
                }
                catch (Exception ignored)
                {
                    nAvailableProcessors = Runtime.getRuntime().availableProcessors();
                }
            }
            int nThreads = Math.max(4, nAvailableProcessors + 1);
            executor = Executors.newFixedThreadPool(nThreads);
        }

        public HTTPTask(HTTPCallable callable)
        {
            super(callable);
            callable.future = this;
        }

        private void execute()
        {
            executor.execute(this);
        }

        private static class CpuFilter implements FileFilter
        {
            @Override
            public boolean accept(File pathname)
            {
                // Pattern.matches must match the whole name, so cpu0 and cpu12 count while cpufreq
                // and cpuidle do not.
                return Pattern.matches("cpu[0-9]+", pathname.getName());
            }
        }
    }
    private static class HTTPCallable implements Callable<Long>
    {
        static
        {
            // Runs once when the class loads, turning off HTTP keep-alive on releases before API
            // 8.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            {
                System.setProperty("http.keepAlive", "false");
            }
        }

        private static final int BUFFER_SIZE = 8192;

        private Future<Long>                              future;
        private long                                      id;
        private int                                       connectTimeout;
        private int                                       readTimeout;
        private String                                    url;
        private String                                    method;
        private Map.Entry<String, String>[]               properties;
        private byte[]                                    content;
        private boolean                                   trusted;

        /**
         * With null key and trust managers, SSLContext.init uses the installed defaults. A new
         * factory is built for each request, and null is returned if any step throws.
         */
        private static SSLSocketFactory createSslSocketFactory()
        {
            SSLSocketFactory sslSocketFactory = null;

            try
            {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, null, new SecureRandom());
                sslSocketFactory = sslContext.getSocketFactory();
            }
            catch (Throwable ignored)
            {
            }

            return sslSocketFactory;
        }

        public HTTPCallable(long id,
                            int connectTimeout, int readTimeout, String url, String method,
                            Map.Entry<String, String>[] properties, byte[] content, boolean trusted)
        {
            this.id             = id;
            this.connectTimeout = connectTimeout;
            this.readTimeout    = readTimeout;
            this.url            = url;
            this.method         = method;
            this.properties     = properties;
            this.content        = content;
            this.trusted        = trusted;
        }

        @Override
        public Long call()
        {
            long totalSize = 0;

            try
            {
                if (future.isCancelled())
                    throw new CancellationException();

                URL urlstr = new URL(url);

                HttpURLConnection urlConnection = (HttpURLConnection) urlstr.openConnection();

                // Only untrusted HTTPS requests get their own socket factory; a trusted request
                // keeps the connection's default.
                if (trusted == false && urlConnection instanceof HttpsURLConnection )
                    ((HttpsURLConnection)urlConnection).setSSLSocketFactory(createSslSocketFactory());

                urlConnection.setConnectTimeout(connectTimeout);
                urlConnection.setReadTimeout(readTimeout);

                urlConnection.setRequestMethod(method);
                for (int i = 0; i < properties.length; ++i)
                    urlConnection.setRequestProperty(properties[i].getKey(), properties[i].getValue());

                // Fixed-length streaming sends a Content-Length equal to content.length and writes
                // the bytes directly; the stream is closed even if the write fails.
                if (content.length > 0)
                {
                    urlConnection.setDoOutput(true);
                    urlConnection.setFixedLengthStreamingMode(content.length);

                    OutputStream out = urlConnection.getOutputStream();
                    try
                    {
                        out.write(content);
                    }
                    finally
                    {
                        out.close();
                    }
                }

                // Reading the response code sends the request if it has not gone out yet, and it
                // is reported before any header.
                final int responseCode = urlConnection.getResponseCode();
                onResponseCode(id, responseCode);

                // Index 0 often holds the status line with no key, so it is skipped; the loop ends
                // at the first later null key. For example, the status line followed by
                // Content-Type and Content-Length gives two onNextField calls and stops at index
                // 3.
                for (int i = 0; ; ++i)
                {
                    String name = urlConnection.getHeaderFieldKey(i);
                    if (name == null && i == 0 && urlConnection.getHeaderField(0) != null)
                        continue; // the status line, which some implementations keep at 0 with no key
                    if (name == null)
                        break;
                    String value = urlConnection.getHeaderField(i);
                    onNextField(id, name, value);
                }

                byte[] b = new byte[BUFFER_SIZE];
                // The error stream is non-null only for a failed response that has a body, so
                // error bodies reach the native side through the same chunk callbacks as normal
                // bodies.
                InputStream in = urlConnection.getErrorStream();
                if (in == null)
                    in = urlConnection.getInputStream();
                try
                {
                    if (future.isCancelled())
                        throw new CancellationException();
                    int len = in.read(b, 0, BUFFER_SIZE);
                    while (len != -1)
                    {
                        // The same buffer is reused by the next read, so onNextContent must use
                        // the bytes before it returns.
                        onNextContent(id, b, 0, len);
                        totalSize += len;

                        if (future.isCancelled())
                            throw new CancellationException();
                        len = in.read(b, 0, BUFFER_SIZE);
                    }
                }
                finally
                {
                    in.close();
                }
                // The native side gets the live connection object itself, after the body stream
                // has been closed.
                onComplete(id, urlConnection);
            }
            catch (Throwable e)
            {
                // The error text is the exception's toString followed by one stack frame per line,
                // using the platform line separator.
                StringBuilder stringBuilder = new StringBuilder(e.toString());
                String lineSeparator = System.getProperty("line.separator");
                for (StackTraceElement element : e.getStackTrace())
                {
                    stringBuilder.append(lineSeparator);
                    stringBuilder.append(element.toString());
                }
                onError(id, stringBuilder.toString());
            }

            // Returns the number of body bytes delivered; after an error this is the partial
            // count, and it becomes the FutureTask's result.
            return totalSize;
        }
    }

    /**
     * The native receivers for each request's events; id is the value passed to load, and it ties
     * every callback back to its request.
     */
    private static native void onResponseCode(long id, int responseCode);
    private static native void onNextField(long id, String key, String value);
    private static native void onNextContent(long id, byte[] content, int offset, int length);
    private static native void onComplete(long id, HttpURLConnection urlConnection);
    private static native void onError(long id, String error);

}
