/*
 * Checks that the certificate shipped as a raw resource is accepted for HTTPS to example.org under
 * the app's manifest network security configuration. It parses the PEM resource into an X.509
 * certificate, builds the platform's ApplicationConfig from the manifest, and requires a trust
 * anchor matching the certificate's subject and public key.
 */
package com.mivimex.customssl;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.security.net.config.ApplicationConfig;
import android.security.net.config.ManifestConfigSource;

import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCaTest {
    @Test
    public void bundledCaIsTrustedForHttps() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(context.getResources().openRawResource(R.raw.custom_ca_pem));
        ApplicationConfig config = new ApplicationConfig(new ManifestConfigSource(context));
        assertNotNull(config.getConfigForHostname("example.org").findTrustAnchorBySubjectAndPublicKey(ca));
    }
}
