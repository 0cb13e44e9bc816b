// Replacement for Qiniu's Mac: signs with HMAC-SHA1 under the secret key, in URL-safe Base64.
package com.qiniu.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

public class Mac {
	public final String accessKey;
	public final String secretKey;

	public Mac(String accessKey, String secretKey) {
		this.accessKey = accessKey;
		this.secretKey = secretKey;
	}

	public String sign(byte[] data) throws AuthException {
		try {
			javax.crypto.Mac hmac = javax.crypto.Mac.getInstance("HmacSHA1");
			hmac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return accessKey + ":" + Base64.getUrlEncoder().encodeToString(hmac.doFinal(data));
		} catch (Exception e) {
			throw new AuthException("sign failed", e);
		}
	}

	public String signWithData(byte[] data) throws AuthException {
		String encoded = Base64.getUrlEncoder().encodeToString(data);
		return sign(encoded.getBytes(StandardCharsets.UTF_8)) + ":" + encoded;
	}
}
