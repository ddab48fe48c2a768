/*
 * Talks to an update server over HTTP or HTTPS through one Apache HttpClient built in the
 * constructor. getListInfo fetches the nlist.crc listing and picks the nlist.xml.gz record,
 * download streams a file into a local destination, and close releases the client. Every request
 * is a POST to the normalized base URL plus a file name and a random query parameter, and it
 * carries a header with the point number. Before the request, download asks getRange whether an
 * existing partial file can be resumed with a Range header, and it checks the status code before
 * writing anything.
 */
package ru.torteza.update.updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Random;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import ru.torteza.update.updater.exceptions.CreateStoreException;
import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

public class HttpUpdateStore implements UpdateStore {

    private static final int BUFFER_SIZE = 32768;

    private final String url;
    /**
     * The point number goes into the update header of every request. The constructor rejects only
     * negatives, so 0 is accepted.
     */
    private final int point;
    private final CloseableHttpClient client;
    private final Logger log;
    private final Random rnd = new Random();

    public HttpUpdateStore(String url, int point, Logger log) throws CreateStoreException {
        this(url, null, null, point, log);
    }

    /**
     * Credentials are registered only when both login and password are non-null. Otherwise
     * requests go out without them.
     */
    public HttpUpdateStore(String url, String login, String password, int point, Logger log) throws CreateStoreException {
        if (url == null) {
            throw new CreateStoreException("Url not specify");
        }
        if (point < 0) {
            throw new CreateStoreException("Point must be positive");
        }
        if (log == null) {
            throw new NullPointerException("Logger is null");
        }
        this.url = (url + "/").replaceAll("([^:])//", "$1/");
        this.point = point;
        this.log = log;
        try {
            // The raw url is parsed here, not the normalized one, and a malformed url becomes a
            // CreateStoreException. When no port is given, getDefaultPort supplies 80 or 443, so
            // the credential scope matches the host's real port.
            URL u = new URL(url);
            int port = u.getPort();
            if (port < 0) {
                port = u.getDefaultPort();
            }
            CredentialsProvider cp = null;
            if (login != null && password != null) {
                cp = new BasicCredentialsProvider();
                cp.setCredentials(new AuthScope(u.getHost(), port),
                        new UsernamePasswordCredentials(login, password));
            }
            this.client = createClient(cp);
        } catch (MalformedURLException ex) {
            throw new CreateStoreException(ex);
        }
    }

    @Override
    public void download(UpdateItem item, File dest, ProgressListener listener, String addInfo) throws IOException, RemoteFileNotFoundException, InvalidStoreException {
        // getRange must run before the request, because it may create an empty dest file. A
        // positive result is the number of bytes already on disk that are not downloaded again.
        long rangeBegin = getRange(item, dest);
        HttpPost post = new HttpPost(url + item.getFilename().replace(" ", "%20") + getRnd());
        post.addHeader(new BasicHeader("X-PayLogic-Update", "Pay-logic " + point));
        if (addInfo != null && !addInfo.isEmpty()) {
            post.addHeader(new BasicHeader("X-PayLogic-Progress", addInfo));
        }
        // For example, a 4000-byte partial file yields "Range: bytes=4000-", asking for everything
        // from offset 4000 on.
        if (rangeBegin > 0)
            post.addHeader(new BasicHeader("Range", "bytes=" + rangeBegin + "-"));

        HttpResponse response = client.execute(post);
        int resultCode = response.getStatusLine().getStatusCode();

        // Each error branch consumes the entity before throwing, which releases the single
        // connection for the next request.
        if (resultCode == HttpStatus.SC_NOT_FOUND) {
            EntityUtils.consume(response.getEntity());
            throw new RemoteFileNotFoundException(item.getFilename());
        }
        // A 416 response deletes the partial dest, so the next call finds no file and getRange
        // starts again from 0. The deletion result is logged.
        if (resultCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
            EntityUtils.consume(response.getEntity());
            log.error("Get code: " + resultCode + ", delete file: " + dest.delete());
            throw new IOException("Error " + response.getStatusLine().getStatusCode()
                    + ", " + response.getStatusLine().getReasonPhrase());
        }
        // Accepted responses are 200 in any case, or 206 only when a range was requested. A 206
        // answering a request without a range is an error.
        if (resultCode != HttpStatus.SC_OK && (resultCode != HttpStatus.SC_PARTIAL_CONTENT || rangeBegin <= 0)) {
            EntityUtils.consume(response.getEntity());
            throw new IOException("Error " + response.getStatusLine().getStatusCode()
                    + ", " + response.getStatusLine().getReasonPhrase());
        }
        HttpEntity entity = response.getEntity();
        // When a range request gets a 200, append is false, and the full body overwrites the
        // partial file from its start.
        if (entity != null) {
            // append only when the server actually returned the requested range
            try (InputStream is = entity.getContent();
                 FileOutputStream fos = new FileOutputStream(dest, rangeBegin > 0 && resultCode == HttpStatus.SC_PARTIAL_CONTENT)) {
                byte[] buf = new byte[10000];
                int len;
                // total counts only bytes of this response. After resuming at 4000 of 10000, the
                // listener therefore sees progress from 0 up to 6000 against an item size of
                // 10000.
                int total = 0;
                while ((len = is.read(buf)) >= 0) {
                    fos.write(buf, 0, len);
                    total += len;
                    if (listener != null) {
                        listener.onProgress(item.getFilename(), item.getSize(), total);
                    }
                }
            }
        }
    }

    @Override
    public ListInfo getListInfo() throws IOException, RemoteFileNotFoundException {
        HttpPost post = new HttpPost(url + "nlist.crc" + getRnd());
        post.addHeader(new BasicHeader("X-PayLogic-Update", "Pay-logic " + point));

        HttpResponse response = client.execute(post);
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
            EntityUtils.consume(response.getEntity());
            throw new RemoteFileNotFoundException("list.crc, " + response.getStatusLine().toString());
        }
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            EntityUtils.consume(response.getEntity());
            throw new IOException("Http error " + response.getStatusLine().getStatusCode());
        }
        String remoteData = EntityUtils.toString(response.getEntity());
        if (remoteData == null || remoteData.isEmpty()) {
            throw new IOException("Data is not correct: " + remoteData);
        }
        for (String line : remoteData.split("\n")) {
            String f = line.trim();
            // Lines naming other files are skipped. A size field above Integer.MAX_VALUE makes
            // parseInt throw NumberFormatException.
            if (f.matches("^(\\d+) (\\d+) (\\d+) (\\S+)$")) {
                String[] dt = f.split(" ");
                if ("nlist.xml.gz".equals(dt[3])) {
                    return new ListInfo(dt[3], Long.parseLong(dt[0]), Integer.parseInt(dt[1]), Long.parseLong(dt[2]));
                }
            }
        }
        throw new RemoteFileNotFoundException("Record with file nlist.xml.gz is not found. Content: " + remoteData);
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void close() throws IOException {
        client.close();
    }

    private CloseableHttpClient createClient(CredentialsProvider cp) throws CreateStoreException {
        try {
            SSLContext sslcontext = buildSSLContext();

            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslcontext);

            Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", new PlainConnectionSocketFactory())
                    .register("https", sslsf)
                    .build();
            // BasicHttpClientConnectionManager holds a single connection, so each response must be
            // fully consumed or closed before the next request can lease it.
            HttpClientConnectionManager cm = new BasicHttpClientConnectionManager(registry);

            RequestConfig config = RequestConfig.custom()
                    .setSocketTimeout(120 * 1000)
                    .setConnectTimeout(120 * 1000)
                    .build();
            ConnectionConfig connConfig = ConnectionConfig.custom().setBufferSize(BUFFER_SIZE).build();
            // The retry handler repeats a failed request up to 5 times, but not after the request
            // was fully sent. Content compression is off, so bodies are written byte for byte as
            // sent, which keeps Range offsets aligned with the file on disk.
            HttpClientBuilder hcb = HttpClients.custom()
                    .setSSLSocketFactory(sslsf)
                    .setConnectionManager(cm)
                    .setRetryHandler(new DefaultHttpRequestRetryHandler(5, false))
                    .setDefaultConnectionConfig(connConfig)
                    .setDefaultRequestConfig(config)
                    .disableContentCompression()
                    .setUserAgent("Soft-logic updater/3.0.0");
            if (cp != null) {
                hcb.setDefaultCredentialsProvider(cp);
            }

            return hcb.build();
        } catch (KeyManagementException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
            throw new CreateStoreException("Erron on create HttpClient", ex);
        }
    }

    private SSLContext buildSSLContext() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
            UnrecoverableKeyException {
        // Only a fresh SecureRandom is set, and no key or trust material is loaded, so the
        // platform defaults apply.
        return SSLContexts.custom().setSecureRandom(new SecureRandom()).build();
    }

    private String getRnd() {
        // Gives, for example, "?rnd=4821733", with the value in 0..9999999, so request URLs differ
        // from call to call.
        return "?rnd=" + rnd.nextInt(10000000);
    }

    /**
     * Returns the offset to resume from. That is dest's length when dest exists, is writable, has
     * the item's mtime as its modification time and is shorter than the item's size; otherwise it
     * is 0. For example, size 10000 and a 4000-byte dest with matching mtime give 4000. A
     * full-length dest, or one with another mtime, gives 0 and is rewritten.
     */
    private long getRange(UpdateItem item, File dest) throws IOException, InvalidStoreException {
        // докачка
        if (dest.exists()) {
            if (!dest.canWrite()) {
                throw new IOException("Can't write dest file: " + dest.getAbsolutePath());
            }
            if (dest.lastModified() == item.getMtime() && dest.length() < item.getSize()) {
                log.info("range begin=" + dest.length());
                return dest.length();
            }
        } else {
            try {
                // A false return is thrown inside the try, so it too is caught and wrapped as
                // InvalidStoreException, just like an IOException from createNewFile.
                if (!dest.createNewFile()) {
                    throw new IOException("Can't create new file: " + dest.getAbsolutePath());
                }
            } catch (IOException ex) {
                throw new InvalidStoreException("Can't create new file: " + dest.getAbsolutePath(), ex);
            }
        }
        return 0;
    }
}
