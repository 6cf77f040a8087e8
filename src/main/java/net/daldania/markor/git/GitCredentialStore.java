/*
 * Stores the Git access token as AES-GCM ciphertext in a no-backup file, with the key held in the
 * Android Keystore under a fixed alias. save creates the key on first use, load returns null when
 * either the file or the key is missing, and clear removes both. The file and key belong together,
 * since a file written under a deleted key can no longer be read.
 */
package net.daldania.markor.git;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.RequiresApi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Keeps the Git token encrypted with a Keystore-backed secret key. */
public final class GitCredentialStore {
    private static final String ALIAS = "mdviewer_git_cloud_token_v1";

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @RequiresApi(Build.VERSION_CODES.M)
    public static void save(final Context context, final String token) throws Exception {
        // A null or blank token is treated as a request to clear, so the file and key are removed
        // instead of storing an empty secret.
        if (token == null || token.trim().isEmpty()) {
            clear(context);
            return;
        }
        final SecretKey key = getOrCreateKey();
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the Keystore generates a random one that must be read back from the
        // cipher below.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        final byte[] encrypted = cipher.doFinal(token.trim().getBytes("UTF-8"));
        final File file = getFile(context);
        final File parent = file.getParentFile();
        if (!parent.exists() && !parent.mkdirs()) {
            throw new IllegalStateException("无法创建安全凭据目录");
        }
        // File layout: int IV length, IV bytes, int ciphertext length, ciphertext with its GCM
        // tag, all written big-endian by DataOutputStream.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            final byte[] iv = cipher.getIV();
            out.writeInt(iv.length);
            out.write(iv);
            out.writeInt(encrypted.length);
            out.write(encrypted);
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    public static String load(final Context context) throws Exception {
        final File file = getFile(context);
        if (!file.isFile()) {
            return null;
        }
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        final KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(ALIAS, null);
        // Without the key any stored file is unreadable, so this is reported as no token rather
        // than an error.
        if (entry == null) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            final int ivLen = in.readInt();
            // Lengths are checked before allocating, so a damaged file cannot request a huge
            // array; a Keystore GCM IV is 12 bytes.
            if (ivLen < 12 || ivLen > 32) {
                throw new IllegalStateException("凭据文件无效");
            }
            final byte[] iv = new byte[ivLen];
            in.readFully(iv);
            final int encryptedLen = in.readInt();
            if (encryptedLen < 1 || encryptedLen > 64 * 1024) {
                throw new IllegalStateException("凭据文件无效");
            }
            final byte[] encrypted = new byte[encryptedLen];
            in.readFully(encrypted);
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match encryption; a changed file or a different key
            // makes doFinal throw instead of returning text.
            cipher.init(Cipher.DECRYPT_MODE, entry.getSecretKey(), new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(encrypted), "UTF-8");
        }
    }

    public static void clear(final Context context) {
        final File file = getFile(context);
        // The file is removed before the key, and a failure to delete either is not reported.
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                if (keyStore.containsAlias(ALIAS)) {
                    keyStore.deleteEntry(ALIAS);
                }
            } catch (final Exception ignored) {
                // Local token deletion is already complete.
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private static SecretKey getOrCreateKey() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(ALIAS)) {
            // Reuses the existing key so earlier files stay decryptable; only a missing alias
            // triggers generation.
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(ALIAS, null)).getSecretKey();
        }
        final KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    private static File getFile(final Context context) {
        // No-backup storage keeps the file out of device backups, where it would be useless
        // without this device's Keystore key.
        return new File(new File(context.getNoBackupFilesDir(), "git-cloud"), "token.bin");
    }
}
