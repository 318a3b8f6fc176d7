// Stands in for the device's reading of an APK's signature, which Robolectric lacks: it parses an
// archive as Robolectric does and, for GET_SIGNATURES, adds the certificates of the APK's JAR
// signature. An unsigned or tampered APK keeps null signatures.
package ru.elveza.molnii.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ApkSignatures extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
        if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signatures(path);
        return info;
    }

    /** The signer's certificates when every entry is signed by it, else null. */
    private static Signature[] signatures(String path) {
        Certificate[] signer = null;
        try (JarFile jar = new JarFile(path, true)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) { in.readAllBytes(); }
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null || (signer != null && !Arrays.equals(signer, certificates))) return null;
                signer = certificates;
            }
            if (signer == null) return null;
            Signature[] signatures = new Signature[signer.length];
            for (int i = 0; i < signer.length; i++) signatures[i] = new Signature(signer[i].getEncoded());
            return signatures;
        } catch (Exception tampered) {
            return null;
        }
    }
}
