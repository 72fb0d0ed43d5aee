/*
 * Serves portal entry pages that log a fixed account in and either render a template or fetch and
 * rewrite the portal's HTML, AES demo endpoints, and a release step that moves an uploaded jar
 * into the app's lib folder. The AES helpers take keys in two formats: encryptWithECB,
 * encryptWithCBC, decryptWithCBC, decryptWithECB and decryptAuto take Base64 text, while
 * AESDecrypt takes a string whose UTF-8 bytes are the key itself. encryptWithCBC writes the
 * 16-byte IV in front of the ciphertext, and both CBC decryptors split it off again. Both
 * decryption entry points try CBC first and fall back to ECB.
 */
package com.jalmevik.user.apps.donenow_sys.controller;

import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.formfile.model.delegate.FormFile;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * 控制器绑定可以参照AWS应用结构进行组织，实现URL路由。 <br/>
 * 规范要求 ：<br/>
 * <li>通过@Controller注解，将该类设置为控制器，实现统一的URL路由。</li>
 * <li>可以先安照OO规范做基本的面向对象设计。</li>
 * <li>在控制类中提供没有参数的公开的构造函数。</li>
 *
 */
@Controller
public class testController {

	/**
	 * Fallback key length used by aesKeyGeneration when the requested size is not 128, 192 or 256;
	 * for example a request for 100 bits yields a 128-bit key.
	 */
	private static final int KEY_SIZE = 128; // 密钥位数（支持128/192/256）
    /**
     * Length of the IV placed in front of CBC output and split off again when decrypting; it
     * equals the AES block size, and the decryptors reject decoded input shorter than this.
     */
    private static final int IV_SIZE = 16;    // IV固定16字节（AES块大小）
    /**
     * PKCS5 padding rounds the plaintext up to the next multiple of 16 bytes, adding a full block
     * when it is already aligned: 5 bytes encrypt to 16, 16 bytes to 32.
     */
    private static final String AES_CBC = "AES/CBC/PKCS5Padding";
    private static final String AES_ECB = "AES/ECB/PKCS5Padding";

    /**
     * 就业
     */
    @Mapping(value = "donenow_sys.jiuye_index", session = false, noSessionEvaluate = "无安全隐患", noSessionReason = "用于MVC框架稳定性测试")
    public String jiuye_index() {

	    System.out.println("jiuye_index");
	    Map<String,Object> map= new HashMap<>();
	    map.put("uid", "jiuye_test1"); //后台写死
	    String sid="";
	    try {
			// Logs the fixed account into the portal; the returned JSON carries the session id
			// under data.sid.
			String ses = SDK.getPortalAPI().createClientSessionByPC("jiuye_test1", "YOUR_PASSWORD","cn","","");
		    JSONObject obj = JSONObject.parseObject(ses);
			sid = obj.getJSONObject("data").getString("sid");
		    map.put("sid", sid);
		} catch (Exception e) {
			 // On any failure sid stays empty and the page is still rendered, with an empty sid in
			 // both the map and the URL.
			 e.printStackTrace();
		}
	    
	    // Portal home link carrying the new session id as a query parameter; the template receives
	    // uid, sid and url through the map.
	    map.put("url",SDK.getPortalAPI().getPortalUrl()+"/r/w?sid="+sid+"&cmd=CLIENT_P_PORTAL_HOME&id=com.jalmevik.user.apps.portal.1751251354216&msaAppId=com.jalmevik.user.apps.portal.175125135421");
        return HtmlPageTemplate.merge("jiuye_index.html", map);
    }

    @Mapping(value = "donenow_sys.jiuye_index2", session = false, noSessionEvaluate = "无安全隐患", noSessionReason = "用于MVC框架稳定性测试")
    public String jiuye_index2() throws Exception {

	    System.out.println("jiuye_index");
	    Map<String,Object> map= new HashMap<>();
	    map.put("uid", "jiuye_test1"); //后台写死
	    String sid="YOUR_SESSION_ID";
	    
	    map.put("sid", sid);    
	    // Unlike jiuye_index, a login failure here propagates as an exception rather than being
	    // printed and ignored.
	    JSONObject obj = JSONObject.parseObject(SDK.getPortalAPI().createClientSessionByPC("jiuye_test1", "YOUR_PASSWORD", "cn", null));
        // data is read as a string and parsed again, which yields the same sid as the nested
        // lookup in jiuye_index.
        JSONObject obj2 = JSONObject.parseObject(obj.getString("data"));
        sid = obj2.getString("sid");
	    map.put("url",SDK.getPortalAPI().getPortalUrl()+"/r/w?sid="+sid+"&cmd=CLIENT_P_PORTAL_HOME&id=com.jalmevik.user.apps.portal.1751251354216&msaAppId=com.jalmevik.user.apps.portal.175125135421");
	    
	    String url = SDK.getPortalAPI().getPortalUrl()+"/r/w?sid="+sid+"&cmd=CLIENT_P_PORTAL_HOME&id=com.jalmevik.user.apps.portal.1751251354216&msaAppId=com.jalmevik.user.apps.portal.175125135421";
        // Returns the portal page fetched and rewritten on the server instead of a merged
        // template; a fetch error makes getModifiedContent return null.
        return getModifiedContent(url);
    }
    
    /**
     * Downloads the page at url, following redirects, waiting up to 10 seconds and parsing the
     * body as HTML whatever its content type, then edits the DOM in two steps and returns the
     * whole document as a string. On an IOException it prints the message and returns null, so
     * callers must handle null.
     */
    public static String getModifiedContent(String url) {
        try {
            // 获取原始HTML
            Document doc = Jsoup.connect(url)
                    .userAgent("Mozilla/5.0")
                    .timeout(10000)
                    .ignoreContentType(true)
                    .followRedirects(true)
                    .execute()
                    .parse();

            // 1. 移除指定DIV
            Element topElement = doc.select("#app > div > div.aws-portal.top-nav > section > section > header.el-header.public-header-border > div > div").first();
            // Only the first element matching the selector is removed; if nothing matches, this
            // step is skipped without error.
            if (topElement != null) { 
            topElement.remove();
            }

            // 2. 修改父ul下的li元素
            Element navUl = doc.select("#app > div > div.aws-portal.top-nav > section > section > header.el-header.top-nav-border > div > div > div > div.menu-box > ul")
                               .first();
            // If the menu list is not found, no items are removed or added.
            if (navUl != null) {
                // 删除第一个li后的所有li（保留至少一个）
                for (int i = navUl.childrenSize() - 1; i >= 1; i--) {
                    // Removal runs from the last child down to index 1 so earlier indices stay
                    // valid; with five items, indices 4, 3, 2 and 1 go, the first stays, and the
                    // three appended items make four in total.
                    navUl.child(i).remove();
                }
                
                // 添加新的li元素
                addMenuItem(navUl, "学校", "school");
                addMenuItem(navUl, "单位", "company");
                addMenuItem(navUl, "学生", "student");
            }

            return doc.outerHtml();
        } catch (IOException e) {
            System.err.println("处理HTML时出错: " + e.getMessage());
            return null;
        }
    }

    // 辅助方法：添加菜单项
    private static void addMenuItem(Element parent, String text, String id) {
        // Elements are created through the owning document so they follow its parser settings
        // before being attached.
        Element li = parent.ownerDocument().createElement("li");
        li.attr("class", "el-sub-menu");
        li.attr("role", "menuitem");
        // The id gets a custom- prefix, so school becomes custom-school; each call passes a
        // distinct id, keeping the added ids unique.
        li.attr("id", "custom-" + id);
        
        Element a = parent.ownerDocument().createElement("a");
        // The link leads nowhere; the item only shows its text.
        a.attr("href", "javascript:void(0);");
        a.attr("class", "el-menu-item");
        a.text(text);
        
        li.appendChild(a);
        // Appended last, so items appear in the order addMenuItem is called.
        parent.appendChild(li);
    }
    

	@Mapping(value = "donenow_sys.test", session = false, noSessionEvaluate = "无安全隐患", noSessionReason = "用于MVC框架稳定性测试")
    public String test(String plainText,int keySize) throws Exception {
		// Delegates to aesKeyGeneration, which treats an unsupported keySize as 128.
		return aesKeyGeneration(plainText,keySize);
	}
	
	@Mapping(value = "donenow_sys.test1", session = false, noSessionEvaluate = "无安全隐患", noSessionReason = "用于MVC框架稳定性测试")
    public String test1(String plainText,String aesKey) throws Exception {
	
		String result="";
		 result += "\r\n 加密原文:" + plainText;
	     result += "\r\n 加密密钥:" + aesKey;	     
	     // aesKey must be Base64 text decoding to 16, 24 or 32 bytes, since encryptWithECB and
	     // encryptWithCBC decode it before use.
	     try {
	    	 String encryptedTextECB = encryptWithECB(plainText,aesKey);
	         result += "\r\n ECB 加密密文encodeURIComponent:" + encryptedTextECB;	     
	         // encodeURIComponent makes Base64 usable in a query string: +, / and = become %2B,
	         // %2F and %3D.
	         result += "\r\n ECB 加密密文:" + encodeURIComponent(encryptedTextECB);
	         // CBC output differs on each call because encryptWithCBC draws a fresh random IV.
	         String encryptedTextCBC = encryptWithCBC(plainText,aesKey);
	         result += "\r\n CBC 加密后encodeURIComponent:" + encryptedTextCBC;
	         result += "\r\n CBC 加密后:" + encodeURIComponent(encryptedTextCBC);
	     }catch (Exception e){
	     }

		// Any failure in key decoding or encryption leaves the result with only the input lines
		// and no error text.
		return result;
	}
	
	@Mapping(value = "donenow_sys.test2", session = false, noSessionEvaluate = "无安全隐患", noSessionReason = "用于MVC框架稳定性测试")
    public String test2(String encryptedText,String aesKey) throws Exception {
	
	
		 
		String result="";
		result += "\r\n 加密原文:" + encryptedText;
	    result += "\r\n 加密密钥:" + aesKey;	 
		
	     try {
	    	 // decryptAuto expects the Base64 key format used by the encryptWith methods; if
	    	 // neither mode succeeds it throws, and the message is appended in the catch below.
	    	 String tokenResultCBC  = decryptAuto(encryptedText,aesKey);
	         result += "\r\n AES  CBC 解密结果:" + tokenResultCBC;
	         String tokenResultECB  = decryptAuto(encryptedText,aesKey);
	         result += "\r\n AES EBC 解密结果:" + tokenResultECB;
	     }catch (Exception e){
	    	 // The fixed failure message from decryptAuto ends up here after the input lines.
	    	 result += "异常:" + e.getMessage();
	     } 

		return result;
	}

	@Mapping(value = "donenow_sys.test3", session = false, noSessionEvaluate = "无安全隐患", noSessionReason = "用于MVC框架稳定性测试")
    public String test3(String encryptedText,String aesKey) throws Exception {
		String result="";
		result += "\r\n 加密原文:" + encryptedText;
	    result += "\r\n 加密密钥:" + aesKey;	
		
		try {
	    	 // AESDecrypt takes the key as raw text whose UTF-8 bytes are the key; it returns null
	    	 // instead of throwing when both modes fail, so the line then shows null.
	    	 String tokenResultCBC = AESDecrypt(encryptedText, aesKey);
	         result += "\r\n AES  CBC 解密结果:" + tokenResultCBC;
	         String tokenResultECB  = AESDecrypt(encryptedText, aesKey);
	         result += "\r\n AES EBC 解密结果:" + tokenResultECB;
	     }catch (Exception e){
	     }

		return result;
	}
	
	/**
     * 生成AES密钥并演示ECB/CBC加解密
     * @return 密钥（Base64）、密文及解密结果
     */
    public String aesKeyGeneration(String plainText,int keySize) throws Exception {
    	// 生成AES密钥（位数不合法时默认128位）
    	SecretKey secretKey = null;
    	try {
			 // Sizes other than 128, 192 or 256 fall back to KEY_SIZE; for example 512 gives a
			 // 128-bit key.
			 if (keySize != 128 && keySize != 192 && keySize != 256) {
					 secretKey = generateAESKey(KEY_SIZE);
		        }else {
		        	 secretKey = generateAESKey(keySize);
		        }
		} catch (Exception e) {
			// A failure from the key generator is rethrown unchecked with the original as cause.
			throw new RuntimeException(e);
		}
        // A 128-bit key is 16 bytes and encodes to 24 Base64 characters; this Base64 text is the
        // key format every encryption and decryption call below expects.
        String base64Key = Base64.getEncoder().encodeToString(secretKey.getEncoded());
        bytesToHex(secretKey.getEncoded());
        String result ="AES 密钥 (Base64): " + base64Key ;
        result +="\r\n 加密原文:" + plainText;

    
        // Runs the same plaintext through both modes so the output shows the key, both ciphertexts
        // and both decrypted texts.
        String encryptedTextECB = encryptWithECB(plainText,base64Key);
        result += "\r\n ECB 加密密文:" + encryptedTextECB;    
        String encryptedTextCBC = encryptWithCBC(plainText,base64Key);
        result += "\r\n CBC 加密后:" + encryptedTextCBC;
     
        // Each ciphertext goes through decryptAuto, which tries CBC first and falls back to ECB.
        String tokenResultECB = decryptAuto(encryptedTextECB,base64Key);
        result += "\r\n AES EBC 解密结果:" + tokenResultECB;
        String tokenResultCBC = decryptAuto(encryptedTextCBC,base64Key);
        result += "\r\n AES  CBC 解密结果:" + tokenResultCBC;
        
        return result;
    }
    
    /**
     * 生成AES密钥
     * @param keySizeInBits 密钥位数（支持128/192/256）
     * @return AES密钥对象（可用于加密解密）
     * @throws Exception 算法不支持时抛出异常
     */
    public static SecretKey generateAESKey(int keySizeInBits) throws Exception {
        // KeyGenerator fills the key from its default random source; init rejects sizes AES does
        // not accept with an InvalidParameterException.
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        kg.init(keySizeInBits); // 核心：初始化密钥位数
        return kg.generateKey();
    }
    
    // 生成随机IV
    public static byte[] generateIV() {
        byte[] iv = new byte[IV_SIZE];
        // A new SecureRandom fills all 16 bytes, so each call returns a new random IV.
        new SecureRandom().nextBytes(iv);
        return iv;
    }
    
    // 辅助方法：将字节数组转换为Hex字符串
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x gives two lowercase hex digits per byte, also for negative bytes: (byte) -1
            // becomes ff, so 16 bytes give 32 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
    
  //带IV参数的加密方法（CBC）
    public static String encrypt(String plainText, SecretKey secretKey, IvParameterSpec iv) throws Exception {
        Cipher cipher = Cipher.getInstance(AES_CBC);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        // getBytes() uses the platform default charset, unlike the UTF-8 methods below, and the
        // output holds ciphertext only, without the IV that decryptWithCBC and AESDecrypt expect
        // in front.
        byte[] encryptedBytes = cipher.doFinal(plainText.getBytes());
        return Base64.getEncoder().encodeToString(encryptedBytes);
    }
    
    // 加密方法（ECB）
    public static String encrypt(String plainText, SecretKey secretKey) throws Exception {
        Cipher cipher = Cipher.getInstance(AES_ECB);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        // Same default-charset encoding as the CBC overload; the output is plain Base64 ciphertext
        // that decryptWithECB can read given the same key in Base64.
        byte[] encryptedBytes = cipher.doFinal(plainText.getBytes());
        return Base64.getEncoder().encodeToString(encryptedBytes);
    }
    
    /**
     * AES解密方法，先尝试CBC模式，失败后尝试ECB模式
     * @param encryptedToken 加密后的字符串(Base64编码)
     * @param secretKey 密钥字符串(需满足16/24/32字节要求)
     * @return 解密后的明文，均失败时返回null
     * @throws Exception 解密过程中的异常
     */
    public static String AESDecrypt(String encryptedToken, String secretKey) throws Exception {
    	  try {
    		  try {
    			  // A blank CBC result, such as from an empty plaintext, also triggers an ECB
    			  // attempt.
    			  String result= AESDecrypt(encryptedToken, secretKey, "CBC");
    	            if(StringUtils.isBlank(result)){
    	            	result=  AESDecrypt(encryptedToken, secretKey, "ECB");
    	            }
    				return result;
    		} catch (Exception e) {
    			e.printStackTrace();
    			// Any CBC failure, including bad padding, a short token or a wrong key length,
    			// falls through to ECB; an exception from ECB is caught by the outer block.
    			return  AESDecrypt(encryptedToken, secretKey, "ECB");
    		}
    	  }catch(Exception e) {
    		  e.printStackTrace();
    	  }
    	  // Reached only when both modes threw; the stack traces are printed and null is returned
    	  // rather than an exception.
    	  return null;
    }
    
    /**
     * AES解密方法
     * @param encryptedToken 加密后的字符串(Base64编码)
     * @param secretKey 密钥字符串(需满足16/24/32字节要求)
     * @param mode 加密模式(CBC/ECB)
     * @return 解密后的明文
     * @throws Exception 解密过程中的异常
     */
    public static String AESDecrypt(String encryptedToken, String secretKey, String mode) throws Exception {
        // 1. 参数校验
        if (encryptedToken == null || encryptedToken.isEmpty()) {
            throw new IllegalArgumentException("加密字符串不能为空");
        }
        if (secretKey == null || secretKey.isEmpty()) {
            throw new IllegalArgumentException("密钥不能为空");
        }
        
        // 密钥长度校验
        int keyLength = secretKey.getBytes(StandardCharsets.UTF_8).length * 8; // 转换为位数
        if (keyLength != 128 && keyLength != 192 && keyLength != 256) {
            throw new IllegalArgumentException("密钥长度必须是16、24或32字节 (分别对应128、192或256位)");
        }
        
        // 2. 获取对应模式的加密信息
        String transformation;
        IvParameterSpec ivParameterSpec = null;
        
        // mode is matched case-insensitively, so cbc and Cbc work; a null mode throws
        // NullPointerException before any decryption.
        switch (mode.toUpperCase()) {
	        case "CBC":
	            transformation = "AES/CBC/PKCS5Padding";
	            // 提取前16字节作为IV
	            byte[] encryptedBytes = Base64.getDecoder().decode(encryptedToken);
	            // Only a minimum length is enforced here; whether the remaining bytes form valid
	            // ciphertext is left to the cipher.
	            if (encryptedBytes.length < IV_SIZE) {
	                throw new IllegalArgumentException("CBC模式下加密数据长度必须至少为16字节");
	            }
	            
	            // 分离IV和密文
	            byte[] ivBytes = new byte[IV_SIZE];
	            System.arraycopy(encryptedBytes, 0, ivBytes, 0, IV_SIZE);
	            ivParameterSpec = new IvParameterSpec(ivBytes);
	            
	            // 提取剩余密文
	            byte[] cipherTextBytes = new byte[encryptedBytes.length - IV_SIZE];
	            System.arraycopy(encryptedBytes, IV_SIZE, cipherTextBytes, 0, cipherTextBytes.length);
	            // The remaining ciphertext is re-encoded to Base64 so step 4 can decode
	            // encryptedToken the same way for both modes.
	            encryptedToken = Base64.getEncoder().encodeToString(cipherTextBytes);
	            break;
	        case "ECB":
	            transformation = "AES/ECB/PKCS5Padding";
	            // ECB模式下直接使用整个加密字符串
	            break;
	        default:
	            throw new IllegalArgumentException("不支持的加密模式: " + mode);
        }
        
        try {
            // 3. 初始化密钥和加密器
            SecretKeySpec secretKeySpec = new SecretKeySpec(
                    secretKey.getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = Cipher.getInstance(transformation);
            
            // A non-null IV marks CBC; ECB is initialized without one.
            if (ivParameterSpec != null) {
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            }
            
            // 4. 解密并返回结果
            byte[] decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(encryptedToken));
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.err.println("AES解密失败: " + e.getMessage());
            // Every failure inside this block, including bad Base64 in ECB mode, is rethrown as a
            // checked Exception with the original as cause; in CBC mode a Base64 error occurs
            // earlier and propagates unwrapped.
            throw new Exception("解密过程中发生错误", e);
        }
    }

    // 按JavaScript的encodeURIComponent规则进行URL编码
    public static String encodeURIComponent(String s) {
    	 // null passes straight through without encoding.
    	 if (s == null) {
             return null;
         }
         
         // A literal + in the input is already encoded as %2B by URLEncoder, so the later swap of
         // + for %20 only affects spaces: a b+c becomes a+b%2Bc, then a%20b%2Bc.
         try {
             // 第一步：使用URLEncoder进行基本编码
             String encoded = URLEncoder.encode(s, "UTF-8");
             
             // 第二步：替换URLEncoder与encodeURIComponent的差异
             // URLEncoder将空格转换为 + ，而encodeURIComponent将空格转换为 %20
             encoded = encoded.replaceAll("\\+", "%20");
             
             // 第三步：还原encodeURIComponent不编码的字符
             encoded = encoded.replaceAll("\\%21", "!")
                              .replaceAll("\\%27", "'")
                              .replaceAll("\\%28", "(")
                              .replaceAll("\\%29", ")")
                              .replaceAll("\\%7E", "~")
                              .replaceAll("\\%2A", "\\*")
                              .replaceAll("\\%2D", "-")
                              .replaceAll("\\%5F", "_");
                              
             // The replacements restore characters encodeURIComponent leaves as they are, so (x)!
             // comes back as (x)! rather than %28x%29%21.
             return encoded;
         } catch (UnsupportedEncodingException e) {
             // 对于支持的编码UTF-8不会发生异常
             return s;
         }
    }

    // CBC模式加密（IV前置存储）
    public static String encryptWithCBC(String plainText, String base64Key) throws Exception {
    	// 解码密钥
        byte[] keyBytes = Base64.getDecoder().decode(base64Key);
        // The key must decode to 16, 24 or 32 bytes; otherwise cipher.init throws
        // InvalidKeyException.
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        byte[] iv = new byte[IV_SIZE];
        // A new random IV per call means the same plaintext and key give different output each
        // time.
        new SecureRandom().nextBytes(iv);
        
        Cipher cipher = Cipher.getInstance(AES_CBC);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
      
        // 拼接IV和密文
        byte[] combined = new byte[iv.length + encrypted.length];
        // Layout is IV then ciphertext: a 5-byte plaintext pads to 16 bytes, making 32 bytes in
        // total, which Base64 encodes to 44 characters.
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
        
        return Base64.getEncoder().encodeToString(combined);
    }
    
    // ECB模式加密
    public static String encryptWithECB(String plainText, String base64Key ) throws Exception {
    	// 解码密钥
        byte[] keyBytes = Base64.getDecoder().decode(base64Key);
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

        Cipher cipher = Cipher.getInstance(AES_ECB);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Without an IV, equal plaintexts under one key give equal ciphertexts; a 5-byte input
        // yields 16 bytes, or 24 Base64 characters.
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }
    
    /**
     * Tries CBC first and uses ECB when CBC throws or returns blank text. If ECB then fails in the
     * catch path, its error is replaced by a RuntimeException with a fixed message and no cause.
     */
    public static String decryptAuto(String encryptedBase64, String base64Key) throws Exception {
    	try {
    		String result =decryptWithCBC(encryptedBase64,base64Key);
            if(StringUtils.isBlank(result)){
            	result=  decryptWithECB( encryptedBase64,base64Key);
            }
            return result;
        } catch (Exception e) {
        	// 自动尝试ECB模式
            try{
                return decryptWithECB(encryptedBase64,base64Key);
            } catch (Exception ex) {
                throw new RuntimeException("无法解密，请确认密钥和加密模式是否正确");
            }
        }
        
    }

    // CBC模式解密（需提取IV）
    public static String decryptWithCBC(String encryptedBase64, String base64Key) throws Exception {
    	byte[] combined = Base64.getDecoder().decode(encryptedBase64);
        // Anything under 16 bytes cannot hold the IV and is rejected before the key is decoded.
        if (combined.length < IV_SIZE) {
            throw new IllegalArgumentException("加密数据长度不足");
        }
        // 1. 提取IV（前16字节）
        byte[] iv = new byte[IV_SIZE];
        // Everything after the first 16 bytes is ciphertext, matching the layout written by
        // encryptWithCBC.
        byte[] cipherText = new byte[combined.length - iv.length];
        System.arraycopy(combined, 0, iv, 0, iv.length);
        System.arraycopy(combined, iv.length, cipherText, 0, cipherText.length);
        
     // 2. 解码密钥
        byte[] keyBytes = Base64.getDecoder().decode(base64Key);
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

        // 3. 初始化解密
        Cipher cipher = Cipher.getInstance(AES_CBC);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

        // 4. 执行解密
        byte[] decrypted = cipher.doFinal(cipherText);
        // Plaintext is read as UTF-8, matching the encoding used by encryptWithCBC.
        return new String(decrypted, StandardCharsets.UTF_8);
    }
    
    // ECB模式解密
    public static String decryptWithECB(String encryptedBase64, String base64Key) throws Exception {
    	// 解码密钥
        byte[] keyBytes = Base64.getDecoder().decode(base64Key);
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

        Cipher cipher = Cipher.getInstance(AES_ECB);
        cipher.init(Cipher.DECRYPT_MODE, key);
        // The whole decoded token is ciphertext, as written by encryptWithECB; its length must be
        // a multiple of 16 or doFinal throws.
        byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(encryptedBase64));
        return new String(decrypted, StandardCharsets.UTF_8);
    }
    
    
    // 提交发版
    @Mapping("com.jalmevik.user.apps.htgl.fbSubmit")
	public String fbSubmit(UserContext ctx, String boId) throws IOException {
       
    // Loads the record by id; a missing record, or one whose STATUS is not 未发版, ends the call with
    // a message and no file changes.
    BO htjar = SDK.getBOAPI().get("BO_EU_HTJAR",boId);
    if(htjar == null)return "无此合同";
    if(!htjar.getString("STATUS").equals("未发版")) return "合同已发版";
    System.out.println("htjar--id:"+htjar.getId());
    
    //获取JAR包
      List<FormFile> jars = SDK.getBOAPI().getFiles(boId, "SCWJ");
      // Only the first file in the SCWJ field is used; an empty list throws
      // IndexOutOfBoundsException before any file is moved.
      FormFile jar = jars.get(0);
      DCContext dcContext = SDK.getBOAPI().getFileDCContext(jar);
      System.out.println("jar--path:"+dcContext.getPath());
      System.out.println("jar--fileName:"+dcContext.getFileName());
      System.out.println("jar--filePath:"+dcContext.getFilePath());
      
      // 获取当前工作目录 
      String currentDir = System.getProperty("user.dir");
      System.out.println("当前工作目录: " + currentDir);
      // Every occurrence of bin in the working directory path is replaced, so C:\server\bin
      // becomes C:\server\apps; the lib paths below are built with Windows backslashes.
      currentDir=currentDir.replace("bin", "apps");
      // 要校验的目标文件路径
	  String targetFilePath = currentDir + "\\install\\com.jalmevik.user.apps.donenow_sys\\lib\\com.jalmevik.user.apps.donenow_sys.jar";
	  System.out.println("targetFilePath:"+targetFilePath);
	  
       // 2. 构建源文件路径（当前文件）
       Path source = Paths.get(dcContext.getFilePath()); 

       // 3. 构建目标文件路径（目标目录 + 原文件名）
       Path targetDirectory = Paths.get(currentDir + "\\install\\com.jalmevik.user.apps.donenow_sys\\lib\\");
       // resolve appends the uploaded file's own name to the lib directory.
       Path target = targetDirectory.resolve(source.getFileName());
       
       // 目标文件
       File targetFile = new File(targetFilePath);
       if (targetFile.exists()) {
           // 如果文件存在，重命名目标文件
           System.out.println("目标文件已存在，尝试重命名...");
           String fileName = targetFile.getName();
           // The existing file is renamed with a 14-digit yyyyMMddHHmmss suffix after its full
           // name, so name.jar becomes name.jar_ followed by the timestamp and the earlier copy is
           // kept.
           String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
           String newFileName = fileName + "_"+timestamp;
           Path newFilePath = targetDirectory.resolve(newFileName);
           Files.move(target, newFilePath, StandardCopyOption.REPLACE_EXISTING);
           System.out.println("已重命名现有文件为: " + newFileName);
       }

       // 将文件移动到目标目录
       Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
       System.out.println("文件已移动到目标目录: " + target);
       
       //修改发版状态
       htjar.set("STATUS", "已发版");
       SDK.getBOAPI().update("BO_EU_HTJAR", htjar);
        
		return "成功";
    }
}
