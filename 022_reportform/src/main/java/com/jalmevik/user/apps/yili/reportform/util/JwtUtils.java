package com.jalmevik.user.apps.yili.reportform.util;

import com.evvalio.sdk.local.SDK;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

/** Signed tokens (JWT, HS256) that the report pages hand to the KMS pages; key: app property jwtSecret. */
public class JwtUtils {

	private static final String APP_ID = "com.jalmevik.user.apps.yili.reportform";

	/**
	 * Read on every call, so signing and checking both use the property's current value.
	 */
	private static byte[] key() {
		return SDK.getAppAPI().getProperty(APP_ID, "jwtSecret").getBytes(StandardCharsets.UTF_8);
	}

	/** A token for the subject carrying the claims, valid for the minutes of app property jwtExpireMinutes. */
	public static String getAccessToken(String subject, Map<String, Object> claims) {
		long now = System.currentTimeMillis();
		// Minutes become milliseconds, e.g. 30 gives now + 1,800,000; a non-numeric property
		// throws NumberFormatException.
		long minutes = Long.parseLong(SDK.getAppAPI().getProperty(APP_ID, "jwtExpireMinutes"));
		return Jwts.builder().setClaims(claims).setSubject(subject).setIssuedAt(new Date(now))
				.setExpiration(new Date(now + minutes * 60000L)).signWith(SignatureAlgorithm.HS256, key()).compact();
	}

	/** The "userName" claim of a token signed with this app's key. */
	public static String getUserName(String token) {
		// A bad signature or an expired token throws from parseClaimsJws; nothing here catches it.
		Claims claims = Jwts.parser().setSigningKey(key()).parseClaimsJws(token).getBody();
		return claims.get("userName", String.class);
	}
}
