/*
 * Scheduled job that generates a random AES key and a 16-byte CBC initialisation vector and prints
 * each of them to standard output twice, once in Base64 and once in lowercase hex; it keeps no
 * state between runs.
 */
package com.jalmevik.user.apps.donenow_sys.job;

import com.evvalio.bpms.schedule.IJob;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.Logger;

import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import jxl.write.WritableWorkbook;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class exectest1 implements IJob{
	private static final Logger logger = SDK.getLogAPI().getLogger(exectest1.class);
	
	@Override
	public void execute(JobExecutionContext jobExecutionContext)throws JobExecutionException {
		WritableWorkbook wwb = null;
		
		  // 示例：生成 AES 密钥
        SecretKey secretKey = null;
		try {
			// With KEY_SIZE at 128 bits the key is 16 bytes, which prints as 24 Base64 characters
			// or 32 hex digits.
			secretKey = generateAESKey(KEY_SIZE);
		} catch (Exception e) {
			// execute may only throw JobExecutionException, so the checked exception from key
			// generation is wrapped in an unchecked one.
			throw new RuntimeException(e);
		}
        String base64Key = Base64.getEncoder().encodeToString(secretKey.getEncoded());
        String hexKey = bytesToHex(secretKey.getEncoded());

        System.out.println("🔹 AES 密钥 (Base64):");
        System.out.println(base64Key);

        System.out.println("\n🔹 AES 密钥 (HEX):");
        System.out.println(hexKey);

        // 生成 CBC 初始化向量 (IV)
        byte[] iv = generateIV();
        String base64IV = Base64.getEncoder().encodeToString(iv);
        String hexIV = bytesToHex(iv);

        System.out.println("\n\n🔸 CBC 初始化向量 IV (Base64):");
        System.out.println(base64IV);

        System.out.println("\n🔸 CBC 初始化向量 IV (HEX):");
        System.out.println(hexIV);
	}
	
	
	 private static final int KEY_SIZE = 128; // 可选：128, 192, 256 bits
     private static final int IV_SIZE = 16;   // AES 块大小固定为 16 字节

     /**
      * 生成 AES 密钥
      */
     public static SecretKey generateAESKey(int keySizeInBits) throws Exception {
         KeyGenerator kg = KeyGenerator.getInstance("AES");
         kg.init(keySizeInBits);
         return kg.generateKey();
     }

     /**
      * 生成随机 IV (用于 CBC 模式)
      */
     public static byte[] generateIV() {
         byte[] iv = new byte[IV_SIZE];
         // A new SecureRandom is created on each call, so every IV is drawn independently.
         new SecureRandom().nextBytes(iv);
         return iv;
     }

     /**
      * 将 byte[] 转换为 HEX 字符串
      */
     public static String bytesToHex(byte[] bytes) {
         StringBuilder sb = new StringBuilder();
         for (byte b : bytes) {
             // %02x formats a negative byte as its unsigned value, so -1 becomes "ff" and 10
             // becomes "0a", always two digits per byte, and an empty array gives "".
             sb.append(String.format("%02x", b));
         }
         return sb.toString();
     }
	
	
}
