/*
 * Generates client key material and a PKCS#10 certificate signing request, and later turns the
 * issued certificate plus the stored private key into an SSLSocketFactory for mutual TLS.
 * createCSR makes a 2048-bit RSA key pair and signs a CSR with SHA256withRSA whose subject embeds
 * user, install and application identifiers. It returns the Base64 of the PEM CSR and the Base64
 * of the PKCS#8 private key in one KamikazeCredentials object. getSocketFactory reverses that
 * encoding, trusts only the embedded CA certificate, and passes trust and key managers to
 * CustomSocketFactory. Both public methods catch exceptions and print them instead of throwing.
 */
package com.drabeza.chat.kamikaze.crypto.cert;

import android.util.Base64;

import com.drabeza.chat.kamikaze.bean.KamikazeCredentials;
import com.drabeza.chat.kamikaze.crypto.tls.CustomSocketFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.ExtensionsGenerator;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.crypto.params.AsymmetricKeyParameter;
import org.spongycastle.crypto.util.PrivateKeyFactory;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.spongycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.bc.BcRSAContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemReader;

public class CertificateAuthority {

    static {
        // Register the BouncyCastle JCA provider
        Security.insertProviderAt(new BouncyCastleProvider(), 1);

    }

    /**
     * Embedded PEM text of the CA certificate. getSocketFactory parses it on every call and places
     * it as the only entry in the trust store.
     */
    private static String CA = "-----BEGIN CERTIFICATE-----\n" +
            "MIIDxTCCAq2gAwIBAgIJAJUzv/hET+VyMA0GCSqGSIb3DQEBDQUAMHkxIzAhBgNV\n" +
            "BAoMGk1vdmlsZSBJbnRlcm5ldCBNb3ZlbCBTLkEuMRQwEgYDVQQLDAtJVCBQcm9k\n" +
            "dWN0czEkMCIGCSqGSIb3DQEJARYVbW92aWxlY2hhdEBtb3ZpbGUuY29tMRYwFAYD\n" +
            "VQQDDA1Nb3ZpbGVjaGF0IENBMB4XDTE1MDYyNDE0MzUxNFoXDTMyMDYxOTE0MzUx\n" +
            "NFoweTEjMCEGA1UECgwaTW92aWxlIEludGVybmV0IE1vdmVsIFMuQS4xFDASBgNV\n" +
            "BAsMC0lUIFByb2R1Y3RzMSQwIgYJKoZIhvcNAQkBFhVtb3ZpbGVjaGF0QG1vdmls\n" +
            "ZS5jb20xFjAUBgNVBAMMDU1vdmlsZWNoYXQgQ0EwggEiMA0GCSqGSIb3DQEBAQUA\n" +
            "A4IBDwAwggEKAoIBAQDTY2pkWLRqXoR9YkSDb++vKkfmEmCdl8YaxJ/qc0XoweIW\n" +
            "FBOIa7ua5giudR8juQNAPk9q5jW4DQJu9a6bCYZz9+RaFxw8kU5kQnJrW+C+FilC\n" +
            "FfwLlAKRD8oxHP7jHMPzT4rVUR4tISOiFq69vhByTqHdzdUbhn9zeOd13gHKD2AW\n" +
            "SBmv6yo5P0qgDfsRG304RV3phixj0CkcGcrJQzGAutd4D/kXITZcA7ojOZkHQ+db\n" +
            "RGEZ5SdH30i7jZLTP9XCzLjSl9c/zMrQl22sISqh5GiOKCYF0Kb6R7Ty/K86gGuu\n" +
            "vgYDaDw77QA7hP3gzuUlzyJm0zQ9DFSCov19ic+9AgMBAAGjUDBOMB0GA1UdDgQW\n" +
            "BBQ5biQ4lSe8HbW7lpAxJkzK93fzzjAfBgNVHSMEGDAWgBQ5biQ4lSe8HbW7lpAx\n" +
            "JkzK93fzzjAMBgNVHRMEBTADAQH/MA0GCSqGSIb3DQEBDQUAA4IBAQCnGgaoCZnj\n" +
            "pOtrbEuQkALalf5UEP+6bsj+JB1MZjWuxQq+OZLwRGIGZOC0njN08ajSy2OGZI1c\n" +
            "TpHVlRcZV2XmjEfQuYsM4TKdFxXLG2BmZrHFkqe3G9yexw8ELrrY6dH9+m1hi+Ky\n" +
            "CGfzYI03tU9Pz7/WlxzkupTC3M3oUHH/dX0qJDmJQiiQrL1ex3tWP6/DFVvT3ySO\n" +
            "dTqs60X4y77ynmJrV9fYgXstX5hVTtHnLxFIiQGtzY1ZWMCtceVHPQDEfOAz4U7y\n" +
            "VUGkzOZ/TYInjGh2290AedbVCW6hBA9nJBzYMaQknxspNjHIg5B6xnPlk3Cck0wG\n" +
            "V0GWXaDzM3GH\n" +
            "-----END CERTIFICATE-----";

    private static final String TAG = CertificateAuthority.class.getSimpleName();


    /**
     * Returns null when any step throws, because kf is assigned only at the very end. The caller
     * must keep the returned private key, since getSocketFactory needs it together with the
     * certificate issued for this CSR.
     */
    public KamikazeCredentials createCSR(String userAccount, String deviceAccount, String payloadBase) {

        KamikazeCredentials kf = null;

        try {

            // Creates the key pair.
            KeyPair keyPair = generateKeyPair();

            // Use BouncyCastle to create the CSR.
            PKCS10CertificationRequest csr = generateCertRequest(keyPair, userAccount, deviceAccount, payloadBase);

            // Gets the private key in base 64
            String privateKey64 = Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP);

            // Convert the object to string.
            StringWriter stringWriter = new StringWriter();
            // The writer must be closed before stringWriter is read: closing flushes the buffered
            // PEM text, and reading earlier could yield an empty or truncated string.
            JcaPEMWriter pw = new JcaPEMWriter(stringWriter);
            pw.writeObject(csr);
            pw.close();
            stringWriter.close();

            // encode the stringCSR to base64.
            String stringCSR = stringWriter.toString();
            // The PEM text is Base64-encoded once more with NO_WRAP, so the CSR travels as a
            // single line. getSocketFactory expects the issued certificate in the same doubly
            // encoded form: Base64 around PEM.
            byte[] bytesCSR = stringCSR.getBytes("UTF-8");
            String encodedCSR = Base64.encodeToString(bytesCSR, Base64.NO_WRAP);


            kf = new KamikazeCredentials(encodedCSR, privateKey64);


        } catch (Exception e) {
            e.printStackTrace();
        }

        return kf;
    }

    private PKCS10CertificationRequest generateCertRequest(KeyPair keyPair, String userAccount, String deviceAccount,
                                                           String payloadBase) throws IOException, OperatorCreationException {

        // The subject DN is built as one comma-separated string. The escaped equals sign keeps
        // each key=value pair inside a single CN value, so userAccount "u1" becomes CN=userId\=u1.
        // The three arguments are inserted without escaping, so they must not contain commas, plus
        // signs or other DN special characters, which would change how the name is parsed.
        String principal = "";
        principal += "emailAddress=chat@company.example" + ",";
        principal += "CN=" + "userId\\=" + userAccount + ",";
        principal += "CN=" + "installId\\=" + deviceAccount + ",";
        principal += "CN=" + "applicationId\\=" + payloadBase + ",";
        principal += "OU=IT Products" + ",";
        principal += "O=Example Corp" + ",";
        principal += "C=GB";

        // Converts the JCA private key into the lightweight BouncyCastle parameter form that the
        // Bc signer builder requires.
        AsymmetricKeyParameter pemKeyPair = PrivateKeyFactory.createKey(keyPair.getPrivate().getEncoded());

        AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
        // The digest identifier must match the signature algorithm: SHA-256 for SHA256withRSA.
        AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find("SHA-256");
        ContentSigner sigGen = new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(pemKeyPair);

        PKCS10CertificationRequestBuilder p10CertReqBuilder = new JcaPKCS10CertificationRequestBuilder(
                new X500Name(principal), keyPair.getPublic());
        ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator();
        // Extensions are requested through the PKCS#9 extensionRequest attribute. Critical
        // basicConstraints with CA set to false mark the issued certificate as an end-entity
        // certificate. Non-critical key usage asks for digital signature, key encipherment and key
        // agreement.
        extensionsGenerator.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        extensionsGenerator.addExtension(Extension.keyUsage, false,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.keyAgreement));
        p10CertReqBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                extensionsGenerator.generate());
        // Signing with the private key proves possession of the key whose public half is embedded
        // in the CSR.
        return p10CertReqBuilder.build(sigGen);
    }

    private KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        // Each call generates a fresh 2048-bit RSA key pair, so every CSR gets its own key.
        keyGen.initialize(2048);
        return keyGen.genKeyPair();
    }

    /**
     * Expects certBase64 to be Base64 of a PEM certificate and privateKeyBase64 to be the NO_WRAP
     * Base64 of a PKCS#8 RSA key, matching createCSR's output. If any step before the factory is
     * constructed throws, the exception is printed and null is returned.
     */
    public SSLSocketFactory getSocketFactory(String certBase64, String privateKeyBase64) {

        CustomSocketFactory customSocketFactory = null;

        try {
            // Convert the private key unpacking the base64 encoded string
            byte[] privKey = Base64.decode(privateKeyBase64, Base64.NO_WRAP);

            // Convert the client certificate from PEM format
            byte[] certC = Base64.decode(certBase64, Base64.DEFAULT);

            // Convert the CA certificate from PEM format
            PemReader pem = new PemReader(new StringReader(CA));
            // Only the first PEM block is read. Its content is the DER bytes that
            // CertificateFactory parses.
            PemObject pemObject = pem.readPemObject();
            byte[] ca = pemObject.getContent();
            X509Certificate caCert = (X509Certificate) CertificateFactory.getInstance("X509")
                    .generateCertificate(new ByteArrayInputStream(ca));
            pem.close();


            // Convert the device certificate from PEM format
            PemReader pem1 = new PemReader(new InputStreamReader(new ByteArrayInputStream(certC)));
            // This is the second decoding layer: with the outer Base64 already removed, the PEM
            // armour is parsed to reach the DER certificate.
            PemObject pemObject1 = pem1.readPemObject();
            byte[] certificate = pemObject1.getContent();

            X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X509")
                    .generateCertificate(new ByteArrayInputStream(certificate));

            pem1.close();

            // Build the private key from its PKCS#8 encoding
            KeyFactory kf = KeyFactory.getInstance("RSA");
            // The bytes are the raw PKCS#8 encoding that createCSR stored from getEncoded().
            PKCS8EncodedKeySpec kspec = new PKCS8EncodedKeySpec(privKey);
            PrivateKey privateKey = kf.generatePrivate(kspec);

            // Setup the caTrustManager
            KeyStore caKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) creates an empty in-memory store. Without it, setCertificateEntry
            // throws because the store is not initialised.
            caKeyStore.load(null, null);
            caKeyStore.setCertificateEntry("ca-certificate", caCert);
            TrustManagerFactory caTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
                    .getDefaultAlgorithm());
            // The trust store holds only the CA entry, so the handshake fails for a server whose
            // chain does not lead to that CA.
            caTrustManagerFactory.init(caKeyStore);

            // Setup the keyManager
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("certificate", c);
            // The client key is stored under an empty password with a one-element chain that holds
            // only the client certificate.
            keyStore.setKeyEntry("private-key", privateKey, "".toCharArray(), new Certificate[]{c});
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, null);

            // Init the SSLSocketFactory
            customSocketFactory = new CustomSocketFactory();
            // The CA-based trust managers and the client key managers are combined here, so the
            // socket factory both verifies the server and presents the client certificate.
            customSocketFactory.init(caTrustManagerFactory, keyManagerFactory);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Return the created SSLSocketFactory
        return customSocketFactory;
    }

}
