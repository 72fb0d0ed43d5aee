package com.jalmevik.user.apps.integration.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a SOAP 1.1 envelope over HttpURLConnection (10-minute timeouts, as the OA workflow harvest jobs expect)
 * and answers the response envelope as text; "" where the call fails (the callers' XML parse then fails).
 */
public class UtilUrls {

	public static String doPostSoap(String url, String xml, String soapAction) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			// 10 * 60 * 1000 = 600000 ms for both connect and read.
			c.setConnectTimeout(10 * 60 * 1000);
			c.setReadTimeout(10 * 60 * 1000);
			c.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
			// SOAP 1.1 expects the SOAPAction header to be present, so null becomes an empty value
			// instead of dropping the header.
			c.setRequestProperty("SOAPAction", soapAction == null ? "" : soapAction);
			try (OutputStream os = c.getOutputStream()) {
				// Bytes are UTF-8 to match the charset declared in Content-Type.
				os.write(xml.getBytes(StandardCharsets.UTF_8));
			}
			// HttpURLConnection throws on a status of 400 or more, so SOAP faults sent with such a
			// status also end up as "".
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
}
