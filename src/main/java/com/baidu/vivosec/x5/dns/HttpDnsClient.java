/*
 * Performs single HTTP(S) requests for DNS lookups, one at a time per instance. The method, URL,
 * current connection, gzip flag and read buffer are all instance fields shared across calls.
 * postRequest and getRequest store the method and URL, then open a connection through
 * openConnection, which handles proxy choice, TLS setup and headers. They write the body if there
 * is one, read the whole response into bytes and gunzip it when the server said so, then close the
 * stream and disconnect in a finally block. TLS trust comes from the platform CA store wrapped by
 * a reflectively found TrustManagerImpl, and the hostname check uses the Host override when one is
 * given.
 */
package com.baidu.vivosec.x5.dns;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.net.Proxy;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.vivosec.x5.device.Base64Encoder;
import com.baidu.vivosec.x5.device.DeviceIdProvider;
import com.baidu.vivosec.x5.device.DeviceInfo;
import com.baidu.vivosec.x5.device.ErrorReporter;
import com.baidu.vivosec.x5.device.GzipCodec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class HttpDnsClient {

	// 连接超时时间，单位：毫秒
	private int connectTimeout = 30 * 1000;

	// 读取超时时间，单位：毫秒
	private int readTimeout = 30 * 1000;

	/**
	 * Set from the latest response's Content-Encoding and read by readResponse, so it must be
	 * assigned before the stream is read.
	 */
	private boolean gzipped = false;

	/**
	 * Holds the connection for the current request so that disconnect can release it from the
	 * finally block.
	 */
	private HttpURLConnection connection;

	/**
	 * When true, openConnection returns null, which makes both request methods return null without
	 * any network I/O.
	 */
	private boolean cancelled = false;

	private String method;

	private String url;

	private Context context;

	/**
	 * A 1 KB scratch buffer reused by every readStreamBytes call on this instance.
	 */
	byte[] buffer;

	public HttpDnsClient(Context ctx) {
		this.context = ctx;

		try {
			buffer = new byte[1024];
		} catch (Throwable e) {
		}
	}

	private void setMethodAndUrl(String method, String url) {
		this.method = method;
		this.url = url;
	}

	/**
	 * Converts seconds to the milliseconds that HttpURLConnection expects, e.g. 5 becomes 5000;
	 * the value applies to connections opened afterwards.
	 */
	public void setConnectTimeoutSeconds(int seconds) {
		connectTimeout = 1000 * seconds;
	}

	public void setReadTimeoutSeconds(int seconds) {
		readTimeout = 1000 * seconds;
	}

	/**
	 * The trust store comes from the "AndroidCAStore" keystore first. If that cannot be created or
	 * loaded, the file named by javax.net.ssl.trustStore is loaded with its password property
	 * instead. If no X509TrustManager can be built, the connection keeps its default socket
	 * factory and hostname verifier, and an exception anywhere stops setup at that point.
	 */
	private void configureTls(final HttpsURLConnection conn, final URL u,
			final String host) {
		try {
			KeyStore ks = null;
			try {
				ks = KeyStore.getInstance("AndroidCAStore");
			} catch (Throwable e) {
			}
			boolean loaded = false;
			if (ks != null) {
				try {
					ks.load(null, null);
					loaded = true;
				} catch (Throwable e) {
				}
			}
			if (!loaded) {
				/* use the default keystore (if available) */
				try {
					String trustStore = System.getProperty("javax.net.ssl.trustStore");
					String password = System.getProperty("javax.net.ssl.trustStorePassword");
					char[] passwordChars = (password == null) ? null : password.toCharArray();
					ks = KeyStore.getInstance(KeyStore.getDefaultType());
					BufferedInputStream bis = new BufferedInputStream(new FileInputStream(trustStore));
					try {
						ks.load(bis, passwordChars);
					} finally {
						bis.close();
					}
				} catch (Throwable e) {
				}
			}
			X509TrustManager tm = null;
			if (ks != null) {

				// TrustManagerImpl is looked up by class name, first in the conscrypt package and
				// then in the older harmony one, and built through its KeyStore constructor; where
				// neither class exists, tm stays null.
				Class<?> clazz = null;
				try {
					clazz = Class.forName("com.android.org.conscrypt.TrustManagerImpl");
				} catch (Throwable e) {
				}
				if (clazz == null) {
					try {
						clazz = Class.forName("org.apache.harmony.xnet.provider.jsse.TrustManagerImpl");
					} catch (Throwable e) {
					}
				}
				if (clazz != null) {
					try {
						tm = (X509TrustManager) clazz.getDeclaredConstructor(KeyStore.class).newInstance(ks);
					} catch (Throwable e) {
					}
				}
			}
			SSLContext sc = null;
			if (tm != null) {
				sc = SSLContext.getInstance("TLS");
				sc.init(null, new TrustManager[] { new ExpiryTolerantTrustManager(tm) },
						new SecureRandom());
				// Accepts only when the URL host equals the Host override or the session hostname,
				// or both resolve to the same address, which may trigger name lookups. It then
				// checks the certificate strictly against the override if given, else against the
				// URL host. For example, a URL with an IP literal and Host a.example is checked
				// against a.example. Any exception rejects.
				conn.setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						try {
							if (u != null) {
								String urlHost = u.getHost();
								if (TextUtils.equals(urlHost, host) || TextUtils.equals(urlHost, hostname)
										|| InetAddress.getByName(hostname).equals(InetAddress.getByName(urlHost))) {
									// the certificate names the Host override, or else the URL's host
									return SSLSocketFactory.STRICT_HOSTNAME_VERIFIER.verify(TextUtils.isEmpty(host) ? urlHost : host, session);
								}
							}
						} catch (Throwable e) {
							ErrorReporter.reportError(e);
						}
						return false;
					}
				});
				conn.setSSLSocketFactory(sc.getSocketFactory());
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Reads the connection's private "client" field and calls its setRetryOnConnectionFailure by
	 * reflection, turning off the underlying client's own connection retry. Where that field or
	 * method does not exist, the exception is ignored and the default behaviour stays.
	 */
	private void setRetryOnFailure(HttpURLConnection conn, boolean retry) {
		try {
			Field clientField = conn.getClass().getDeclaredField("client");
			clientField.setAccessible(true);
			Object client = clientField.get(conn);
			Method setRetryOnFailure = client.getClass()
					.getDeclaredMethod("setRetryOnConnectionFailure", boolean.class);
			setRetryOnFailure.setAccessible(true);
			setRetryOnFailure.invoke(client, retry);
		} catch (Throwable e) {

		}
	}

	/**
	 * Returns null when cancelled or when the method or URL is empty; any method other than GET or
	 * POST is rewritten to POST, which also changes the stored field.
	 */
	private HttpURLConnection openConnection(String host) throws Throwable {
		if (cancelled) {
			return null;
		}
		if (TextUtils.isEmpty(method) || TextUtils.isEmpty(url)) {
			return null;
		}
		if (!method.equals("POST") && !method.equals("GET")) {
			this.method = "POST";
		}
		URL u = new URL(url);
		String proxyHost = null;
		int proxyPort = -1;
		// The system proxy is consulted only off Wi-Fi. On API 13 and later it comes from the
		// http.proxyHost and http.proxyPort properties, before that from android.net.Proxy. It is
		// used only if the host is non-null and the port parses to a positive number.
		if (!DeviceInfo.isWifiConnected(context)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				proxyHost = System.getProperties().getProperty("http.proxyHost");
				String port = System.getProperties().getProperty("http.proxyPort");
				if (!TextUtils.isEmpty(port)) {
					try {
						proxyPort = Integer.parseInt(port);
					} catch (Throwable e) {
					}
				}
			} else {
				proxyHost = Proxy.getHost(context);
				proxyPort = Proxy.getPort(context);
			}
		}
		HttpURLConnection conn = null;
		if (proxyHost != null && proxyPort > 0) {
			// The address is left unresolved, so the proxy name is resolved when connecting rather
			// than here.
			InetSocketAddress addr = InetSocketAddress.createUnresolved(proxyHost, proxyPort);
			conn = (HttpURLConnection) u.openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP, addr));
		} else {
			conn = (HttpURLConnection) u.openConnection();
		}
		if (conn instanceof HttpsURLConnection) {
			configureTls((HttpsURLConnection) conn, u, host);
		}
		conn.setRequestMethod(method);
		conn.setDoInput(true);
		if ("POST".equals(method)) {
			conn.setDoOutput(true);
		}
		conn.setInstanceFollowRedirects(true);
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		// The device id is Base64-encoded into a custom header, and the User-Agent joins the SDK
		// version, app version and package name with slashes.
		conn.setRequestProperty("x-device-id",
				Base64Encoder.encode(DeviceIdProvider.getDeviceId(context)));
		String sdkVersion = ErrorReporter.getSdkVersion();
		String appv = ErrorReporter.getAppVersion(context);
		String pkg = ErrorReporter.getPackageName(context);
		// Overrides Host only when one is given, which lets a request go to a URL by IP while
		// naming the real domain.
		if (!TextUtils.isEmpty(host)) {
			conn.setRequestProperty("Host", host);
		}
		conn.setRequestProperty("User-Agent", "encdns/" + sdkVersion + "/" + appv + "/" + pkg);
		conn.setRequestProperty("Pragma", "no-cache");
		conn.setRequestProperty("Accept", "*/*");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.setRequestProperty("Accept-Encoding", "gzip");
		conn.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());

		// Runs after all headers are set, so every request goes out with retry disabled.
		setRetryOnFailure(conn, false);
		return conn;
	}

	/**
	 * Reads the full stream, then gunzips only if the last response's Content-Encoding was gzip;
	 * the bytes are decoded with the platform default charset.
	 */
	private String readResponse(InputStream is) throws Throwable {
		if (is == null) {
			return null;
		}
		byte[] content = readStreamBytes(is);
		if (content == null) {
			return null;
		}
		if (gzipped) {
			content = GzipCodec.gzipDecompress(content);
		}
		if (content == null) {
			return null;
		}
		return new String(content);
	}

	/**
	 * method and url are stored on the instance before opening, so one client must not serve two
	 * requests at once. The finally block closes the stream and disconnects even when reading
	 * throws.
	 */
	public String postRequest(String url, String host, byte[] data) throws Throwable {
		setMethodAndUrl("POST", url);
		InputStream is = null;
		try {
			is = openPostStream(data, host);
			if (is == null) {
				return null;
			}
			return readResponse(is);
		} finally {
			DeviceInfo.closeQuietly(is);
			disconnect();
		}
	}

	/**
	 * Throws NetworkErrorException when there is no network at all; DnsRequester catches this and
	 * moves on to the next URL. With null data no body is written, and otherwise the bytes are
	 * written as given, uncompressed.
	 */
	private InputStream openPostStream(byte[] data, String host) throws Throwable {
		if (!DeviceInfo.isNetworkConnected(context)) {
			throw new NetworkErrorException("requestFromServerStreamByte no network");
		}
		connection = openConnection(host);
		if (connection == null) {
			return null;
		}
		connection.connect();

		if (data == null) {
			if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
				gzipped = true;
			} else {
				gzipped = false;
			}
			return connection.getInputStream();
		}

		BufferedOutputStream bos = new BufferedOutputStream(
				connection.getOutputStream());
		bos.write(data);
		bos.flush();
		bos.close();

		// getResponseCode makes the request complete, so Content-Encoding is available before the
		// gzip flag is set.
		connection.getResponseCode();
		if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
			gzipped = true;
		} else {
			gzipped = false;
		}

		return connection.getInputStream();
	}

	/**
	 * Copies the stream in buffer-sized chunks until read returns -1; an empty body yields a
	 * zero-length array, not null.
	 */
	private byte[] readStreamBytes(InputStream is) throws Throwable {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int read;
		while ((read = is.read(buffer)) != -1) {
			baos.write(buffer, 0, read);
		}
		byte[] result = baos.toByteArray();
		baos.close();
		return result;
	}

	/**
	 * Nulls the field after disconnecting, so a second call does nothing.
	 */
	private void disconnect() {
		try {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		} catch (Throwable e) {

		}
	}

	/**
	 * getRequest passes null data, so it returns at the first getInputStream; when data is given,
	 * it is gzip-compressed before writing, unlike in openPostStream.
	 */
	private InputStream openGetStream(String data, String host)
			throws Throwable {
		if (!DeviceInfo.isNetworkConnected(context)) {
			throw new NetworkErrorException("requestFromServerStream no network");
		}
		connection = openConnection(host);
		if (connection == null) {
			return null;
		}
		connection.connect();
		if (data == null) {
			if ("gzip".equalsIgnoreCase(connection
					.getContentEncoding())) {
				gzipped = true;
			} else {
				gzipped = false;
			}
			return connection.getInputStream();
		}
		BufferedOutputStream bos = new BufferedOutputStream(
				connection.getOutputStream());
		byte[] bytesToPost = GzipCodec.gzipCompress(data.getBytes());
		bos.write(bytesToPost);
		bos.flush();
		bos.close();

		connection.getResponseCode();
		if ("gzip".equalsIgnoreCase(connection
				.getContentEncoding())) {
			gzipped = true;
		} else {
			gzipped = false;
		}
		return connection.getInputStream();
	}

	/**
	 * Forwards each of the three checks unchanged to the wrapped trust manager, so chain
	 * validation is exactly the delegate's.
	 */
	class ExpiryTolerantTrustManager implements X509TrustManager {

		private X509TrustManager delegate = null;

		ExpiryTolerantTrustManager(X509TrustManager delegate) {
			this.delegate = delegate;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			delegate.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			delegate.checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return delegate.getAcceptedIssuers();
		}

	}

	/**
	 * A null stream from openGetStream, because the client is cancelled or the URL is empty,
	 * yields null; the Host override travels through to openConnection.
	 */
	public String getRequest(String url, String host)
			throws Throwable {
		InputStream is = null;
		try {
			setMethodAndUrl("GET", url);
			is = openGetStream(null, host);
			if (is == null) {
				return null;
			}
			return readResponse(is);
		} finally {
			DeviceInfo.closeQuietly(is);
			disconnect();
		}
	}

}
