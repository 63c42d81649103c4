package com.welnetia.keytool.dnsname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyToolDnsNameIT {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keytoolWritesDnsNamesWithUnderscores() throws Exception {
        File keystore = new File(folder.getRoot(), "ks.p12");
        Process keytool = new ProcessBuilder(
                System.getProperty("java.home") + "/bin/keytool",
                "-J-javaagent:" + System.getProperty("agent.jar"),
                "-J-Dcom.welnetia.keytool.dnsname.KEYTOOL_CLASS=sun.security.tools.keytool.Main",
                "-genkeypair", "-keystore", keystore.getPath(), "-storepass", "changeit",
                "-alias", "a", "-keyalg", "RSA", "-dname", "CN=test",
                "-ext", "SAN=dns:foo_bar.example.com", "-ext", "IAN=dns:ca_1.example.com")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, "changeit".toCharArray());
        }
        X509Certificate certificate = (X509Certificate) store.getCertificate("a");
        List<?> dnsName = Arrays.asList(2, "foo_bar.example.com");
        assertTrue(certificate.getSubjectAlternativeNames().contains(dnsName));
        dnsName = Arrays.asList(2, "ca_1.example.com");
        assertTrue(certificate.getIssuerAlternativeNames().contains(dnsName));
    }

}
