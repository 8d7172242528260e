package com.alrilin.fishing_map_kotlin.utils

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Wire encoding of the "data" field of login, register, password and code requests:
 * AES/CBC/PKCS5Padding with a fixed key and IV, then Base64 without line breaks. The server
 * decodes it with the same key; this hides nothing from anyone who has the app.
 */
object AESUtils {
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    // 16 bytes each (AES-128)
    private const val KEY = "FishingMapAesKey"
    private const val IV = "FishingMapAes_IV"

    fun encrypt(content: String): String {
        val cipher = cipher(Cipher.ENCRYPT_MODE)
        val bytes = cipher.doFinal(content.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(bytes)
    }

    fun decrypt(content: String): String {
        val cipher = cipher(Cipher.DECRYPT_MODE)
        val bytes = cipher.doFinal(Base64.getDecoder().decode(content))
        return String(bytes, Charsets.UTF_8)
    }

    private fun cipher(mode: Int): Cipher {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            mode,
            SecretKeySpec(KEY.toByteArray(Charsets.UTF_8), "AES"),
            IvParameterSpec(IV.toByteArray(Charsets.UTF_8))
        )
        return cipher
    }
}
