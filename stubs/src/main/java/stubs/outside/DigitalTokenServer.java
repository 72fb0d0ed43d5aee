package stubs.outside;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.util.DBSql;
import stubs.Db;
import stubs.Host;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Stand-in for the outside digital-token user-info service (the KMS mobile sign-on of yili.reportform's GetTokenApi):
 * POST /outside/digitaltoken/userInfo with JSON {"token", "appId"}. A token here names a user (ORGUSER.USERID); the
 * answer is {"code":"200","data":BASE64(RSA({"userCode":..}))}, encrypted with the public key of setting
 * outside.digitaltoken.publicKey block by block (PKCS#1 v1.5); an unknown token gets {"code":"401","msg":..} without data.
 * Every request is kept (sent()).
 */
public final class DigitalTokenServer {
    private static final List<String> SENT = Collections.synchronizedList(new ArrayList<>());

    private DigitalTokenServer() {
    }

    public static void register() {
        Host.route("/outside/digitaltoken/userInfo", r -> Host.Response.of(answer(new String(r.body, StandardCharsets.UTF_8))));
    }

    /** The request bodies received so far. */
    public static List<String> sent() {
        return SENT;
    }

    static String answer(String body) {
        SENT.add(body);
        String token = JSONObject.parseObject(body).getString("token");
        String user = DBSql.getString("SELECT USERID FROM ORGUSER WHERE USERID=?", token);
        JSONObject out = new JSONObject();
        if (user == null || user.isEmpty()) {
            out.put("code", "401");
            out.put("msg", "invalid token");
            return out.toJSONString();
        }
        JSONObject info = new JSONObject();
        info.put("userCode", user);
        out.put("code", "200");
        out.put("data", encrypt(info.toJSONString()));
        return out.toJSONString();
    }

    private static String encrypt(String text) {
        try {
            byte[] key = Base64.getMimeDecoder().decode(Db.setting("outside.digitaltoken.publicKey", ""));
            PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pub);
            int block = ((java.security.interfaces.RSAPublicKey) pub).getModulus().bitLength() / 8 - 11;
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < data.length; i += block) {
                out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
            }
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException("digital-token stand-in: " + e.getMessage(), e);
        }
    }
}
