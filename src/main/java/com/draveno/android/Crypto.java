/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding, using AppConfig.aesKey and
 * AppConfig.aesIv, and returns the ciphertext bytes.
 */
package com.draveno.android;

import android.annotation.SuppressLint;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    @SuppressLint("TrulyRandom")
    public static byte[] encrypt(String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            IvParameterSpec iv = new IvParameterSpec(AppConfig.aesIv);
            SecretKeySpec skd = new SecretKeySpec(AppConfig.aesKey, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, skd, iv);
            // The string is encoded with the platform's default charset. Any failure, such as a
            // missing key or IV, is printed and gives null.
            return cipher.doFinal(value.getBytes());
        } catch (Exception e) {
            System.out.println("[Exception]:" + e.getMessage());
        }
        return null;
    }
}
